/*
 * Holds a stream's listener counts, status, bitrate and title as plain fields; only the title is
 * fixed when the object is built.
 */
package com.torvalin.djhaning;

/**
 * What the track info dialog shows beyond the item itself: a live stream's status figures from
 * its host's status page, and a title (the stream's current song, or a file's tags).
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata("");

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String title;

    StreamMetadata(String title) {
        // A null title is stored as an empty string, so getTitle never returns null.
        this.title = title != null ? title : "";
    }

    public String getTitle() {
        return title;
    }

    /** The one instance that stands for no metadata; callers compare it by identity. */
    public static StreamMetadata empty() {
        return EMPTY;
    }
}

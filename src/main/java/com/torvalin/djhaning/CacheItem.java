/*
 * Mutable record of one cached uri and its state. The copy constructor duplicates every field, so
 * a snapshot can be handed out, and empty() gives a placeholder entry.
 */
package com.torvalin.djhaning;

/**
 * One entry of an AudioCacheMap: the cached copy of a uri and its state.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public String uri;
    public String path;
    public CacheStatus status;
    public boolean keep;
    public int progress;

    CacheItem(String uri) {
        this.uri = uri;
        // The path starts empty, not null, until a file is assigned.
        this.path = "";
        this.status = CacheStatus.NONE;
    }

    CacheItem(CacheItem other) {
        this.uri = other.uri;
        this.path = other.path;
        this.status = other.status;
        this.keep = other.keep;
        this.progress = other.progress;
    }

    static CacheItem empty() {
        return new CacheItem("");
    }
}

/*
 * Plain holder for a track's artist, album and comment strings.
 */
package com.torvalin.djhaning;

/** A track's tags as TrackInfoListener receives them. */
final class TrackInfo {
    String artist;
    String album;
    String comment;
}

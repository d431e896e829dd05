/*
 * A single callback through which a track's tags are handed over.
 */
package com.torvalin.djhaning;

/** Receives a track's tags (TrackInfoResultCallback shows them). */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}

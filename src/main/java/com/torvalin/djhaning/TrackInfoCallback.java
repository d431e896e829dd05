/*
 * Passes the outcome of a remote track info lookup for one item back to the Audio567582 screen:
 * metadata goes to showTrackInfo, and some errors record the stream URL.
 */
package com.torvalin.djhaning;

final class TrackInfoCallback implements RemoteTrackInfoTask.Listener {
    final Audio567582 audio;
    final AudioItem item;

    TrackInfoCallback(Audio567582 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String streamUrl, final int errorType) {
        // Keep the stream URL for these error types.
        switch( errorType ) {
            // Only error types -3 and -1 overwrite lastBadHtml; every other type leaves it
            // unchanged.
            case -3:
            case -1:
                audio.lastBadHtml = streamUrl;
                break;
            default:
                break;
        }
    }
}

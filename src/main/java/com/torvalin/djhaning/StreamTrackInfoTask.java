/*
 * Reads a remote track's tags on the task thread: a retriever opens the uri, fromTags turns its
 * tags into a title, and the retriever is then released.
 */
package com.torvalin.djhaning;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file from its uri. */
final class StreamTrackInfoTask extends TrackInfoTask<String> {
    StreamTrackInfoTask(Caller caller) {
        super(caller);
    }

    @Override
    StreamMetadata read(String uri) throws Exception {
        // Each call creates its own retriever, so tasks share none.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers form takes network uris; the plain one reads local paths.
            retriever.setDataSource(uri, new HashMap<String, String>());
            return fromTags(retriever);
        } finally {
            retriever.release();
        }
    }
}

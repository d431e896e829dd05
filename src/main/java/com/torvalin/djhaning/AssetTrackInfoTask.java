/*
 * Reads the metadata tags of an audio file stored in the app's assets, within the byte range the
 * asset descriptor gives. The task takes ownership of the descriptor it is given.
 */
package com.torvalin.djhaning;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags embedded in an asset; closes the descriptor when done. */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    AssetTrackInfoTask(Caller caller) {
        super(caller);
    }

    @Override
    StreamMetadata read(AssetFileDescriptor asset) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return fromTags(retriever);
        } finally {
            // Both the release and the close sit in finally, so they run even when setDataSource
            // or fromTags throws.
            retriever.release();
            asset.close();
        }
    }
}

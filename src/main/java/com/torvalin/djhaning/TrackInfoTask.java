/*
 * Runs one metadata read per task. doInBackground passes the first parameter to the subclass's
 * read on a worker thread and keeps any exception in a field. onPostExecute then reports either
 * that error or the result on the main thread. fromTags is a shared helper that subclasses use to
 * build the result from a retriever.
 */
package com.torvalin.djhaning;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's metadata off the main thread and reports to its caller on the main thread: the
 * metadata, the exception that stopped the read, or the cancel.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamMetadata> {
    interface Caller {
        void onComplete(StreamMetadata metadata);
        void onCancelled();
        void onError(Exception ex);
    }

    private final Caller caller;
    /**
     * Written on the worker thread and read in onPostExecute; AsyncTask orders the two, so the
     * field needs no lock.
     */
    private Exception error;

    TrackInfoTask(Caller caller) {
        this.caller = caller;
    }

    /** Reads the metadata of one source, on the task's thread. */
    abstract StreamMetadata read(P source) throws Exception;

    @Override
    @SafeVarargs
    protected final StreamMetadata doInBackground(P... sources) {
        try {
            // Only the first source is read. Calling execute with no source throws an index error
            // here, which the catch turns into onError.
            return read(sources[0]);
        } catch (Exception ex) {
            error = ex;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(StreamMetadata metadata) {
        if (error != null) {
            caller.onError(error);
        } else {
            caller.onComplete(metadata);
        }
    }

    @Override
    protected final void onCancelled() {
        caller.onCancelled();
    }

    /**
     * The retriever's tags as a title ("artist - title - album", whichever it has); a track
     * without them gives StreamMetadata.empty(), so the dialog shows the item alone.
     */
    static StreamMetadata fromTags(MediaMetadataRetriever retriever) {
        String title = "";
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ALBUM};
        for (int key : keys) {
            String tag = retriever.extractMetadata(key);
            if (tag != null && tag.trim().length() > 0) {
                // For example, artist Foo, no title and album Bar give "Foo - Bar"; blank tags are
                // skipped and the others are trimmed.
                title = title.length() > 0 ? title + " - " + tag.trim() : tag.trim();
            }
        }
        return title.length() > 0 ? new StreamMetadata(title) : StreamMetadata.empty();
    }
}

/*
 * Static checks used by caching: caching is always on, and storage counts as available only when
 * external storage is mounted.
 */
package com.torvalin.djhaning;

import android.os.Environment;

final class CacheSettings {
    private CacheSettings() {
    }

    /** Caching of tracks is always on in this app. */
    static boolean isEnabled() {
        return true;
    }

    /** Cached audio lives on external storage, which must be mounted for writing. */
    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

/*
 * Keeps one CacheItem per audio uri, in the order the uris were first added, with a fixed
 * capacity. When a new uri must fit, the oldest entry is evicted and its file deleted. Every
 * access to the entries takes the object's lock; status changes notify statusListener after the
 * lock is released, and evictions report to deleteListener once the file delete finishes. save and
 * load move the whole map to and from a private file in a versioned binary layout, merge folds
 * another map in, and readers receive copies rather than the stored items.
 */
package com.torvalin.djhaning;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries, one per uri, oldest first. Its methods may be called from any thread.
 * Saved as a file in the app's files.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FILE_VERSION = 1;
    private static final String PACKAGE = "com.torvalin.djhaning";
    private static final String FOLDER = "audio_cache";

    /**
     * Volatile because these are read without the lock; a listener set on one thread is then seen
     * by any thread that changes a status or evicts.
     */
    volatile CacheApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    /**
     * Checked only when a new uri is added through obtain or merge; load fills the map without
     * checking it.
     */
    private final int capacity;
    /**
     * A put for a key already present keeps that key's place in the order, so an entry's age
     * counts from when its uri first appeared, not from its last change.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /** True when the entry holds a path and is DOWNLOADED or kept. */
    public synchronized boolean isCached(String uri) {
        CacheItem item = (uri != null) ? items.get(uri) : null;
        // For example, a path with status QUEUED and keep true counts as cached, while DOWNLOADED
        // with an empty path does not.
        return item != null && holdsCopy(item);
    }

    /** A copy of the entry, or an empty item. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = (uri != null) ? items.get(uri) : null;
        // Returning a copy means the caller's changes never reach the map, and the map's later
        // changes never reach the caller.
        return (item != null) ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String uri) {
        CacheItem item = (uri != null) ? items.get(uri) : null;
        // Never returns null: an unknown or null uri gives NONE.
        return (item != null) ? item.status : CacheItem.CacheStatus.NONE;
    }

    public void setStatus(String uri, CacheItem.CacheStatus status) {
        setProgressAndStatus(uri, -1, status);
    }

    public synchronized void setKeep(String uri, boolean keep) {
        if (uri != null) {
            // Like every setter, this creates the entry when the uri is new, which can evict the
            // oldest entry.
            obtain(uri).keep = keep;
        }
    }

    public synchronized void setProgress(String uri, int progress) {
        if (uri != null) {
            obtain(uri).progress = progress;
        }
    }

    /** A negative progress leaves the progress as it is. */
    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheStatus status) {
        if (uri == null) {
            return;
        }
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(uri);
            if (progress >= 0) {
                item.progress = progress;
            }
            // Because changed is decided under the lock, two threads setting the same status
            // notify only once.
            changed = (item.status != status);
            item.status = status;
        }
        // Called outside the lock: the listener may call back into this map.
        CacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    /** The stored path, or "" if none. */
    public synchronized String getPath(String uri) {
        CacheItem item = (uri != null) ? items.get(uri) : null;
        return (item != null && item.path != null) ? item.path : "";
    }

    public synchronized void setPath(String uri, String path) {
        if (uri != null) {
            // A null path is stored as "", which getPath and holdsCopy both treat as having no
            // path.
            obtain(uri).path = (path != null) ? path : "";
        }
    }

    /** Where a download of the uri is stored: the cache directory and the uri's file name. */
    public String createPath(String uri) {
        return new File(getDirectory(), getFileName(uri)).getAbsolutePath();
    }

    /**
     * The folder for cached audio: in the app's external files dir while external storage is
     * mounted, else in the app's files dir.
     */
    public String getDirectory() {
        File base;
        if (CacheSettings.isStorageAvailable()) {
            base = new File(Environment.getExternalStorageDirectory(), "Android/data/" + PACKAGE + "/files");
        } else {
            base = new File(Environment.getDataDirectory(), "data/" + PACKAGE + "/files");
        }
        return new File(base, FOLDER).getAbsolutePath();
    }

    /**
     * The cache file name for a uri: its last path segment (safe characters only), prefixed
     * with a hash of the whole uri so that equal names from different addresses differ.
     */
    public String getFileName(String uri) {
        if (uri == null) {
            return "";
        }
        // The segment comes back decoded, so a uri ending in "My%20Song.mp3" yields "My Song.mp3",
        // which the next step turns into "<hex hash>_My_Song.mp3".
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    /**
     * Folds the other map's entries into this one. An entry of the other map replaces this
     * map's entry for the same uri unless only this map's entry is cached.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // The other map's snapshot is taken before this map's lock is acquired, so the two locks
        // are never held together. The stored items are copies, so the two maps never share
        // CacheItem objects.
        ArrayList<CacheItem> incoming = other.snapshot();
        synchronized (this) {
            for (CacheItem item : incoming) {
                CacheItem mine = items.get(item.uri);
                if (mine == null) {
                    // Only uris that are new here can evict; a replacement keeps the count and the
                    // position the entry already had.
                    makeRoom();
                    items.put(item.uri, item);
                } else if (holdsCopy(item) || !holdsCopy(mine)) {
                    items.put(item.uri, item);
                }
            }
        }
    }

    /**
     * Writes the entries to the file in the app's files. A cancel stops between entries and
     * leaves the file as it was.
     */
    public void save(Context context, String fileName, CacheCancelHandle cancelHandle) throws IOException {
        // The entries are copied first so that the file is written without holding the map's lock.
        ArrayList<CacheItem> entries = snapshot();
        // Written to a temporary file first, so a cancel or failure leaves the saved file as it was.
        String tempName = fileName + ".tmp";
        File temp = context.getFileStreamPath(tempName);
        boolean cancelled = false;
        DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(context.openFileOutput(tempName, Context.MODE_PRIVATE)));
        try {
            out.writeInt(FILE_VERSION);
            // The count is written before the loop. If a cancel cuts the loop short, the count no
            // longer matches the entries, but that temp file is deleted and never becomes
            // fileName.
            out.writeInt(entries.size());
            for (CacheItem item : entries) {
                cancelled = (cancelHandle != null && cancelHandle.isCancelled());
                if (cancelled) {
                    break;
                }
                out.writeUTF(item.uri);
                out.writeUTF(item.path != null ? item.path : "");
                out.writeUTF(item.status.name());
                out.writeBoolean(item.keep);
                out.writeInt(item.progress);
            }
        } catch (IOException e) {
            out.close();
            temp.delete();
            throw e;
        }
        out.close();
        // The saved file is replaced only by a fully written temp file. A cancel deletes the temp
        // file without an error, while a failed rename throws.
        if (cancelled || !temp.renameTo(context.getFileStreamPath(fileName))) {
            temp.delete();
            if (!cancelled) {
                throw new IOException("Unable to write " + fileName);
            }
        }
    }

    /**
     * Reads a map saved by save. A missing file throws FileNotFoundException. A cancel stops
     * between entries and returns the entries read so far.
     */
    static AudioCacheMap load(Context context, String fileName, int capacity,
                              CacheCancelHandle cancelHandle) throws IOException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        // openFileInput throws FileNotFoundException for a missing file, and callers handle that
        // apart from other IOExceptions.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Not an audio cache file: " + fileName);
            }
            int count = in.readInt();
            // The fields are read in the order save wrote them, and the cancel is checked before
            // each entry.
            for (int i = 0; i < count && (cancelHandle == null || !cancelHandle.isCancelled()); ++i) {
                CacheItem item = new CacheItem(in.readUTF());
                item.path = in.readUTF();
                try {
                    // An unknown status name rejects the whole file, not just that entry.
                    item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Not an audio cache file: " + fileName, e);
                }
                item.keep = in.readBoolean();
                item.progress = in.readInt();
                // A direct put: no eviction and no status notification while the map is loaded.
                map.items.put(item.uri, item);
            }
        } finally {
            in.close();
        }
        return map;
    }

    private synchronized ArrayList<CacheItem> snapshot() {
        ArrayList<CacheItem> copy = new ArrayList<CacheItem>(items.size());
        for (CacheItem item : items.values()) {
            copy.add(new CacheItem(item));
        }
        return copy;
    }

    private static boolean holdsCopy(CacheItem item) {
        // Both conditions are required: a non-empty path, and either DOWNLOADED status or keep
        // set.
        return item.path != null && item.path.length() > 0
                && (item.status == CacheItem.CacheStatus.DOWNLOADED || item.keep);
    }

    /** The entry for the uri, added (after making room) when missing. Caller holds the lock. */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            // Room is made before the put, so after the add the size is at most capacity.
            makeRoom();
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    /** Drops the oldest entries until one more fits; their files are deleted. */
    private void makeRoom() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // For example, with capacity 3 and 3 entries, one entry is removed and the loop stops at
        // 2, so the caller's add brings the size back to 3. Removing through the iterator avoids a
        // ConcurrentModificationException.
        while (items.size() >= capacity && it.hasNext()) {
            final CacheItem oldest = it.next().getValue();
            it.remove();
            // Only a path that exists on disk gets a delete. oldest is final so the callback can
            // still read its uri and path after the entry has left the map.
            if (oldest.path != null && oldest.path.length() > 0 && new File(oldest.path).exists()) {
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onResult(boolean deleted) {
                        // The listener is read when the delete finishes, so one set after the
                        // eviction still receives the report.
                        DeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onDeleted(oldest.uri, oldest.path, deleted);
                        }
                    }
                }).execute(oldest.path);
            }
        }
    }
}

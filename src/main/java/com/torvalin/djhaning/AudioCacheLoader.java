/*
 * Runs each load request on the IntentService's worker thread. It reads the saved cache file into
 * an AudioCacheMap, registers that map with AudioCacheService when the load completes, and answers
 * with a local broadcast whose action ends in LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. A cancel
 * handle that lives for one request links the worker thread to onDestroy, so stopping the service
 * cuts a running load short.
 */
package com.torvalin.djhaning;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} that loads the audio cache map saved under FILENAME on a separate
 * handler thread, registers it with AudioCacheService and reports by local broadcast. Each
 * broadcast carries the request's extras (MERGE_AND_DELETE among them).
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager localBroadcaster;
    /**
     * Volatile because the worker thread writes it and onDestroy on the main thread reads it.
     */
    private volatile CacheCancelHandle loadCancelHandle;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service also stops a load still in progress.
        CacheCancelHandle handle = loadCancelHandle;
        if (handle != null) {
            handle.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.torvalin.djhaning.extra.FILENAME");
        if (fileName == null || fileName.length() == 0) {
            broadcast(intent, "ERROR");
            return;
        }

        // A fresh handle for each request, so a cancel belonging to an earlier request can never
        // affect this one.
        CacheCancelHandle handle = new CacheCancelSignal();
        loadCancelHandle = handle;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, fileName,
                    AudioCacheService.defaultCacheSize(), handle);
            // A cancelled load may return only part of the file's entries, so it is never
            // registered and cannot replace a complete map.
            if (handle.isCancelled()) {
                broadcast(intent, "CANCELLED");
            } else {
                AudioCacheService.registerCacheMap(fileName, map);
                broadcast(intent, "LOADED");
            }
        } catch (FileNotFoundException e) {
            broadcast(intent, "FILE_NOT_FOUND");
        } catch (IOException e) {
            broadcast(intent, "ERROR");
        } finally {
            // Cleared so that a later onDestroy finds no handle and does not cancel a load that
            // has already finished.
            loadCancelHandle = null;
        }
    }

    private void broadcast(Intent request, String name) {
        Intent anIntent = new Intent();
        anIntent.setAction("com.torvalin.djhaning.AudioCacheLoader.broadcast." + name);
        anIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's extras so a receiver can tell which file the answer belongs to.
        anIntent.putExtras(request);
        localBroadcaster.sendBroadcast(anIntent);
    }
}

/*
 * Runs each request on the IntentService's worker thread. A SET_DOWNLOADED request marks a uri as
 * downloaded and kept at a given path in the map of the named cache file, then saves that file.
 * The map comes from AudioCacheService, then from the file, then starts empty, and in the last two
 * cases it is registered so later requests share it. On O and later each request runs as a
 * foreground service with a low-importance notification, which is dropped once the request has
 * been handled. Results arrive as local broadcasts ending in SAVED, CANCELLED or ERROR.
 */
package com.torvalin.djhaning;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} that records a finished download in the map of another cache file
 * (AUDIO_CACHE_FILENAME) and saves that file, on a separate handler thread. Reports by local
 * broadcast; each broadcast carries the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.torvalin.djhaning.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA = "com.torvalin.djhaning.extra.";
    private static final String CHANNEL_ID = "audio_cache";

    private LocalBroadcastManager localBroadcaster;
    private boolean foregroundActive;
    /**
     * Volatile because the worker thread writes it and onDestroy on the main thread reads it.
     */
    private volatile CacheCancelHandle updateCancelHandle;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // The channel is kept quiet and is hidden on the lock screen, with no badge, lights or
            // vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Stopping the service also stops an update still in progress.
        CacheCancelHandle handle = updateCancelHandle;
        if (handle != null) {
            handle.cancel();
        }
        // Also dropped here in case the service stops between onStartCommand and onHandleIntent.
        if (foregroundActive) {
            stopForeground(true);
            foregroundActive = false;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started as a foreground service, so on O and later the notification must be posted.
        if (intent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.audio_notification_updating))
                    .setContentText("")
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            foregroundActive = true;
            startForeground(R.id.audio_cache_update_notification, notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions do nothing, but the foreground state is still dropped below.
        if (intent != null && ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            setDownloaded(intent);
        }

        // Foreground is dropped after each intent; the next onStartCommand posts it again.
        if (foregroundActive) {
            stopForeground(true);
            foregroundActive = false;
        }
    }

    private void setDownloaded(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        // All three extras are required; any one missing or empty gives ERROR before anything is
        // loaded or saved.
        if (fileName == null || fileName.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            broadcast(intent, "ERROR");
            return;
        }

        CacheCancelHandle handle = new CacheCancelSignal();
        updateCancelHandle = handle;
        try {
            // The file's map: the registered one, else the one saved in the file, else a new one.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName, AudioCacheService.defaultCacheSize(), handle);
                } catch (FileNotFoundException e) {
                    // A file that does not exist yet starts an empty map, which the save below
                    // then creates.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
                // A cancel during the load returns before anything is registered or saved.
                if (handle.isCancelled()) {
                    broadcast(intent, "CANCELLED");
                    return;
                }
                AudioCacheService.registerCacheMap(fileName, map);
            }

            // The status is set last, so a status listener notified by setStatus already sees the
            // new path and keep flag.
            map.setPath(key, path);
            // With keep set, the entry counts as holding a copy whatever its status later becomes.
            map.setKeep(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.save(this, fileName, handle);

            // A cancelled save leaves the file as it was, although the registered map already
            // holds the change.
            broadcast(intent, handle.isCancelled() ? "CANCELLED" : "SAVED");
        } catch (IOException e) {
            // This covers load and save failures alike, including a file with the wrong version or
            // an unknown status.
            broadcast(intent, "ERROR");
        } finally {
            // Cleared so that a later onDestroy does not cancel an update that has already
            // finished.
            updateCancelHandle = null;
        }
    }

    private void broadcast(Intent request, String name) {
        Intent anIntent = new Intent();
        anIntent.setAction("com.torvalin.djhaning.AudioCacheUpdater.broadcast." + name);
        anIntent.addCategory(Intent.CATEGORY_DEFAULT);
        anIntent.putExtras(request);
        localBroadcaster.sendBroadcast(anIntent);
    }
}

/*
 * Tests the download cache end to end. Each test serves files from a temporary folder over a local
 * HTTP server, starts the app through AppHost and drives it through the track list's long-press
 * menu, through service intents, or through AudioCacheMap directly. A receiver registered in
 * newRun records every cache and downloader broadcast. On each progress broadcast it also records
 * the progress the download notification shows, so tests check what was announced as well as the
 * final cache state. A test that needs a second app run calls newRun again, which replaces host
 * and cache.
 */
package com.torvalin.djhaning;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.torvalin.djhaning.CacheItem.CacheStatus;
import com.torvalin.djhaning.stubs.AudioHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The download cache and its rules, with the stand-in host on localhost:8765. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The package prefix carried by the app's actions and extras; the recording receiver strips it
     * off.
     */
    static final String X = "com.torvalin.djhaning.";
    static final String TRACK = "http://localhost:8765/audio/track1.wav";
    static final String TRACK2 = "http://localhost:8765/audio/track2.wav";

    /**
     * JUnit deletes the folder after each test, so served files do not carry over between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    AudioHost server;
    File audioDir;
    AppHost host;
    AudioCacheService cache;
    ActivityController<Audio567582> controller;
    /** Broadcasts seen (action without the package prefix). */
    final List<String> seen = new ArrayList<>();
    /** The download notification's progress at each PROGRESS broadcast. */
    final List<Integer> shownProgress = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        audioDir = tmp.newFolder();
        // The port must match the one in the uris above.
        server = new AudioHost(8765, audioDir);
        server.start();
        newRun();
    }

    @After
    public void tearDown() {
        // Frees the port for the next test's server.
        server.stop();
    }

    /** A fresh app process: static state reset, new services, broadcasts recorded. */
    private void newRun() {
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED",
                "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED",
                "AudioCache.broadcast.ERROR", "AudioCacheLoader.broadcast.FILE_NOT_FOUND",
                "AudioCacheSaver.broadcast.ERROR", "AudioCacheSaver.broadcast.CANCELLED"}) {
            // Every action is registered with the package prefix, as the app sends it.
            filter.addAction(X + action);
        }
        // An intent that carries the default category matches only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the cache service's receivers, so it sees what they did.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stores the action without its prefix, for example AudioCache.broadcast.SAVED.
                String action = intent.getAction().substring(X.length());
                seen.add(action);
                NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
                // The notification is read at the moment of the broadcast, so the list records the
                // progress shown at that time.
                Notification shown = shadowOf(nm).getNotification(R.id.audio_download_notification);
                // Progress is recorded only while the notification is up; other broadcasts go to
                // seen alone.
                if (action.equals("FileDownloader.broadcast.PROGRESS") && shown != null) {
                    shownProgress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
                }
            }
        }, filter);
    }

    private void startActivity() {
        // setup runs the activity through to resume, and idle then lets the services it binds
        // settle.
        controller = Robolectric.buildActivity(Audio567582.class).setup();
        host.idle();
    }

    /** The entry of that group in the row's long-press menu, or null. */
    private MenuItem rowMenuItem(int group, String uri) {
        // Precondition: the uri is in the service's playlist, and its index there is the row's
        // position.
        Playlist playlist = host.service(AudioService.class).getPlaylist();
        int index = 0;
        while (!uri.equals(playlist.getItemUri(index))) {
            ++index;
        }
        return AppHost.rowMenuItem(controller.get(), index, group);
    }

    private void select(int group, String uri) {
        // Calls the activity's handler directly, as choosing the entry would.
        controller.get().onContextItemSelected(rowMenuItem(group, uri));
    }

    /** Puts a file in the cache folder and records it for the uri as downloaded. */
    private String cached(AudioCacheMap map, String uri, boolean keep) throws IOException {
        // createPath gives the location the cache uses for the uri, and the file is then created
        // empty.
        String path = map.createPath(uri);
        new File(path).getParentFile().mkdirs();
        // Fails if a file is already there, so each uri is cached at most once per test.
        assertTrue(new File(path).createNewFile());
        map.setPath(uri, path);
        map.setKeep(uri, keep);
        map.setStatus(uri, CacheStatus.DOWNLOADED);
        return path;
    }

    private void play() {
        // Advancing the main clock by a second runs work posted with a delay of up to that long,
        // and idle then settles the rest.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.idle();
    }

    @Test
    public void j13DownloadKeepsTrackWithProgressShown() {
        startActivity();
        // Group 12 is the download entry, and the live uri's row has none.
        assertNull(rowMenuItem(12, "http://localhost:8765/live"));
        select(12, TRACK);
        // Runs the request through the cache service, the downloader and the server until all are
        // done.
        host.idle();
        CacheItem item = cache.getItem(TRACK);
        assertEquals(CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.keep);
        long size = new File(audioDir, "track1.wav").length();
        assertEquals(size, new File(item.path).length());
        // The last progress shown equals the file's size, so the notification counts bytes.
        assertEquals(size, (long) shownProgress.get(shownProgress.size() - 1));
        assertTrue(seen.contains("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void j14DownloadAndPlayPlaysCachedFile() {
        startActivity();
        // createPath returns the path the download will write to, so the media info can be
        // registered before the file exists.
        String path = cache.cacheMap.createPath(TRACK);
        // Only the cached file is playable: a stream of the uri would fail to open.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Group 11 downloads the track and then plays it.
        select(11, TRACK);
        host.idle();
        play();
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        // Not streaming, so the player opened the local file.
        assertFalse(player.isStreaming());
        assertEquals(TRACK, player.getCurrentItem().uri);
    }

    @Test
    public void downloadOfACachedTrackTakesDownItsNotification() throws IOException {
        startActivity();
        // The track is already cached and kept, so the download request has nothing to fetch.
        cached(cache.cacheMap, TRACK, true);
        select(12, TRACK);
        host.idle();
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
        assertEquals(CacheStatus.READY, cache.getItem(TRACK).status);
    }

    @Test
    public void j15CancelStopsQueuedDownload() {
        startActivity();
        // Download (group 12) and then cancel (group 13), both sent before any service runs.
        select(12, TRACK);
        select(13, TRACK);
        // The download request waits until the cancel has reached the downloader.
        Intent download = shadowOf(host.app).getNextStartedService();
        // Taking the download off the queue keeps idle from delivering it, so this pass runs the
        // cancel alone.
        host.idle();
        // The download now arrives after its cancel.
        host.service(FileDownloader.class).onStartCommand(download, 0, 1);
        host.idle();
        assertEquals(CacheStatus.CANCELLED, cache.getItem(TRACK).status);
        // getCachedPath still names a path, but no file exists there.
        assertFalse(new File(cache.getCachedPath(TRACK)).exists());
    }

    @Test
    public void j16DeleteRemovesFileAndResetsEntry() throws IOException {
        startActivity();
        String path = cached(cache.cacheMap, TRACK, true);
        // Group 19 deletes the cached copy.
        select(19, TRACK);
        host.idle();
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(TRACK));
        // Deleting resets the entry to READY rather than removing it.
        assertEquals(CacheStatus.READY, cache.getItem(TRACK).status);
        assertTrue(seen.contains("AudioCache.broadcast.DELETED"));
    }

    @Test
    public void j17CacheKeptBetweenRuns() throws IOException {
        startActivity();
        String path = cached(cache.cacheMap, TRACK, true);
        // A progress value that has to survive the save.
        cache.setItemProgress(TRACK, 1234);
        // The save is requested by intent and carried out by the services during idle.
        host.app.startService(new Intent(X + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.idle();
        assertTrue(seen.contains("AudioCache.broadcast.SAVED"));

        // New statics and services, so whatever is found next was read back from storage.
        newRun();
        startActivity();
        CacheItem item = cache.getItem(TRACK);
        assertEquals(path, item.path);
        assertEquals(CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.keep);
        assertEquals(1234, item.progress);
    }

    @Test
    public void j18SyncReconcilesRowsWithCacheAndPlayer() throws IOException {
        startActivity();
        // TRACK is recorded as kept, but its file is gone.
        new File(cached(cache.cacheMap, TRACK, true)).delete();
        // welcome.ogg has a file but is not kept.
        cached(cache.cacheMap, "welcome.ogg", false);
        // The live uri is marked as playing, although nothing plays it.
        cache.setItemStatus("http://localhost:8765/live", CacheStatus.PLAYING);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK2), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Group 15 streams TRACK2 without downloading it.
        select(15, TRACK2);
        host.idle();
        play();
        // An array, so the anonymous observer can set the flag.
        boolean[] redrawnSynced = {false};
        controller.get().recyclerView.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Becomes true once any redraw happens after TRACK2 has been marked STREAMING.
                redrawnSynced[0] |= cache.getItem(TRACK2).status == CacheStatus.STREAMING;
            }
        });

        // The pass runs each time the cache service is bound.
        controller.stop().start();
        host.idle();
        // Kept follows whether the file exists, the stale PLAYING becomes STOPPED, and the track
        // actually playing shows STREAMING.
        assertFalse(cache.getItem(TRACK).keep);
        assertTrue(cache.getItem("welcome.ogg").keep);
        assertEquals(CacheStatus.STOPPED, cache.getItem("http://localhost:8765/live").status);
        assertEquals(CacheStatus.STREAMING, cache.getItem(TRACK2).status);
        assertTrue(redrawnSynced[0]);
    }

    @Test
    public void evictionDropsOldestEntryAndItsFile() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a callback that records each deletion as the uri and its success flag.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, ok) -> deleted.add(uri + " " + ok));
        String path = cached(map, "a", false);
        // b and c bring the map to three entries, one over its capacity of 2.
        map.setStatus("b", CacheStatus.QUEUED);
        map.setStatus("c", CacheStatus.QUEUED);
        // Lets any background deletion finish before the checks.
        host.idle();
        assertFalse(map.contains("a"));
        assertTrue(map.contains("b") && map.contains("c"));
        assertFalse(new File(path).exists());
        // Only a was evicted, and its deletion reported success.
        assertEquals("[a true]", deleted.toString());
    }

    @Test
    public void activityCacheFileIsMergedAndDeleted() throws IOException {
        String old = "http://localhost:8765/audio/old.wav";
        AudioCacheMap saved = new AudioCacheMap(10, null);
        cached(saved, old, true);
        // Writes the saved map under the activity's file name.
        saved.save(host.app, "Audio567582_cache.dat", null);
        AudioCacheMap current = new AudioCacheMap(10, null);
        current.setStatus(old, CacheStatus.QUEUED);
        // The service's map for audio_cache.dat knows the uri only as QUEUED, with no file.
        AudioCacheService.registerCacheMap("audio_cache.dat", current);

        startActivity();
        // The saved copy wins over an entry that holds none.
        assertTrue(cache.isCached(old));
        // After the merge the activity's file is gone and recorded as not found.
        assertFalse(host.app.getFileStreamPath("Audio567582_cache.dat").exists());
        assertTrue(AudioCacheService.wasNotFound(host.app, "Audio567582_cache.dat"));
    }

    @Test
    public void missingCacheFileIsMarkedNotFound() {
        startActivity();
        // With no saved file present, the loader announces FILE_NOT_FOUND.
        assertTrue(seen.contains("AudioCacheLoader.broadcast.FILE_NOT_FOUND"));
        assertTrue(AudioCacheService.wasNotFound(host.app, "Audio567582_cache.dat"));
    }

    /** The saver's CANCEL, sent alone, and a stop while a save runs, end without an error. */
    @Test
    public void saverCancelAndStopAreNoErrors() {
        // CANCEL arrives while no save is running.
        host.app.startService(new Intent(X + "AudioCacheSaver.action.CANCEL", null, host.app, AudioCacheSaver.class));
        host.idle();
        assertFalse(seen.contains("AudioCacheSaver.broadcast.ERROR"));

        AudioCacheSaver saver = host.service(AudioCacheSaver.class);
        // This map's save stops the saver before writing, so the stop-during-save case happens
        // every time.
        AudioCacheService.registerCacheMap("stopped.dat", new AudioCacheMap(10, null) {
            @Override
            public void save(Context context, String fileName, CacheCancelHandle cancelHandle) throws IOException {
                // The service is stopped (on the main thread) while this save runs.
                saver.onDestroy();
                super.save(context, fileName, cancelHandle);
            }
        });
        // Called directly on this thread, with only the extra that names the file.
        saver.onHandleIntent(new Intent().putExtra(X + "extra.FILENAME", "stopped.dat"));
        // Delivers the broadcasts the saver posted.
        shadowOf(getMainLooper()).idle();
        assertTrue(seen.contains("AudioCacheSaver.broadcast.CANCELLED"));
        assertFalse(seen.contains("AudioCacheSaver.broadcast.ERROR"));
    }

    @Test
    public void saveLoadRoundTripAndCancelledSaveKeepsFile() throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath("u", "/p/u.wav");
        // Path, progress, status and keep are all set, so all four are checked after loading.
        map.setProgressAndStatus("u", 42, CacheStatus.PAUSED);
        map.setKeep("u", true);
        map.save(host.app, "m.dat", null);
        // v is added only after the first save.
        map.setStatus("v", CacheStatus.QUEUED);
        CacheCancelSignal cancel = new CacheCancelSignal();
        cancel.cancel();
        // This save is cancelled before it starts, so the file from the first save remains, which
        // the missing v confirms.
        map.save(host.app, "m.dat", cancel);

        // Loaded with the same capacity and no deletion callback.
        AudioCacheMap loaded = AudioCacheMap.load(host.app, "m.dat", 10, null);
        CacheItem item = loaded.getItem("u");
        assertEquals("/p/u.wav", item.path);
        assertEquals(CacheStatus.PAUSED, item.status);
        assertTrue(item.keep);
        assertEquals(42, item.progress);
        assertFalse(loaded.contains("v"));
    }

    @Test
    public void cancelStopsRunningDownloadAndDropsPartialFile() throws InterruptedException {
        File target = new File(host.app.getFilesDir(), "live.wav");
        Intent request = new Intent(host.app, FileDownloader.class);
        request.putExtra(X + "extra.FROM_URI", "http://localhost:8765/live");
        request.putExtra(X + "extra.TO_PATH", target.getPath());
        // The cancel below carries a later timestamp than this request.
        request.putExtra(X + "extra.TIMESTAMP", 1L);
        FileDownloader downloader = host.service(FileDownloader.class);
        downloader.onStartCommand(request, 0, 1);
        // Waits up to 500 × 10 ms = 5 s for the first progress broadcast, idling the main looper
        // so that it gets delivered.
        for (int i = 0; i < 500 && !seen.contains("FileDownloader.broadcast.PROGRESS"); ++i) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        Intent cancel = new Intent(X + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
        cancel.putExtra(X + "extra.FROM_URI", "http://localhost:8765/live");
        cancel.putExtra(X + "extra.TIMESTAMP", 2L);
        // Delivered straight to the running downloader, without going through the started-service
        // queue.
        downloader.onStartCommand(cancel, 0, 2);
        host.idle();
        assertTrue(seen.contains("FileDownloader.broadcast.CANCELLED"));
        // The partial file has been removed.
        assertFalse(target.exists());
    }

    @Test
    public void refusedMimeTypeIsAnError() {
        // An HTML page, not audio.
        String page = "http://localhost:8765/7.html";
        Intent download = new Intent(X + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class);
        download.putExtra(X + "extra.FROM_URI", page);
        // Started by intent, so idle delivers it through AppHost.
        host.app.startService(download);
        host.idle();
        assertEquals(CacheStatus.ERROR, cache.getItem(page).status);
        assertFalse(new File(cache.getCachedPath(page)).exists());
        assertTrue(seen.contains("AudioCache.broadcast.ERROR"));
    }
}

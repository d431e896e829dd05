/*
 * Exercises Audio567582_PlaylistManager through its service intents and local broadcasts, the
 * screen's refresh menu item, Playlist's ordering rules and AudioItem parceling. An instance
 * initializer registers a receiver for every test instance, recording each broadcast as its action
 * suffix plus an optional ":STATUS", so tests compare plain string lists. send() starts the
 * manager with an action and the fixed file name; setCurrentPlaylist must be called before a SAVE
 * so there is a playlist to write. Tests that need the served playlist run an AudioHost on port
 * 8765 only around the step that expands it and stop it in finally.
 */
package com.torvalin.djhaning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.torvalin.djhaning.stubs.AudioHost;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playlist refresh and the playlist kept between runs, then the playlist's order rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Actions are sent as MANAGER + "action." + name, and broadcasts arrive as MANAGER +
     * "broadcast." + name.
     */
    private static final String MANAGER = "com.torvalin.djhaning.Audio567582.PlaylistManager.";
    private static final String FILE = "Audio567582_playlist.json";

    @Rule
    public TemporaryFolder audioDir = new TemporaryFolder();

    private final AppHost host = new AppHost();
    /** The manager's broadcasts, "ACTION" or "ACTION:STATUS". */
    private final List<String> broadcasts = new ArrayList<>();

    {
        // Runs after the field initializers, so host already exists, and it runs again for each
        // test's new instance, so broadcasts starts empty.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.torvalin.djhaning.PlaylistManager.extra.STATUS");
                // Strips both prefixes; for example, the ERROR broadcast with status
                // ERROR_EXPANDING is recorded as "ERROR:ERROR_EXPANDING".
                broadcasts.add(intent.getAction().substring(MANAGER.length() + "broadcast.".length())
                        + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    private void send(String action) {
        host.app.startService(new Intent(MANAGER + "action." + action, null, host.app, Audio567582_PlaylistManager.class)
                .putExtra("com.torvalin.djhaning.PlaylistManager.extra.FILENAME", FILE));
        host.idle();
    }

    private PlaylistStatus status() {
        return Audio567582_PlaylistManager.readStatus(host.app);
    }

    private Audio567582 startActivity() {
        Audio567582 activity = Robolectric.buildActivity(Audio567582.class).setup().get();
        host.idle();
        return activity;
    }

    /**
     * A list with no adapter yet gives an empty list instead of failing.
     */
    private static List<String> rows(Audio567582 activity) {
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    private static MenuItem refreshItem(Audio567582 activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    /**
     * The titles double as the item URIs, and the builder gets no context, so the list is built
     * without the app.
     */
    private static Playlist playlist(String... titles) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
        builder.id = "Audio567582/playlist_0";
        builder.itemSourceType = Playlist.PlaylistBuilder.ItemSourceType.RESOURCES;
        builder.setItems(titles, titles, null, null);
        return builder.build();
    }

    /**
     * SAVE writes the file and sets the status to SAVED; starting the screen then loads it, so the
     * second broadcast is PLAYLIST_LOADED and the rows show the saved titles.
     */
    @Test
    public void savedPlaylistIsLoadedIntoTheList() throws Exception {
        Audio567582_PlaylistManager.setCurrentPlaylist(playlist("saved one", "saved two"));
        send("SAVE");
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), broadcasts);
        assertTrue(new String(Files.readAllBytes(host.app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8)
                .contains("saved two"));

        Audio567582 activity = startActivity();
        assertEquals("PLAYLIST_LOADED", broadcasts.get(1));
        assertEquals(Arrays.asList("saved one", "saved two"), rows(activity));
    }

    @Test
    public void staleOrMissingFileIsNotLoaded() throws Exception {
        // With no saved file, LOAD reports NOT_FOUND.
        send("LOAD");
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), broadcasts);

        Audio567582_PlaylistManager.setCurrentPlaylist(playlist("old"));
        send("SAVE");
        File file = host.app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Moves the saved time back two days (2 × 86400000 ms), past the one day the activity
        // accepts.
        json.put("savedTime", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        broadcasts.clear();

        // The activity accepts a day-old file; this one makes it rebuild the playlist (here with
        // the audio host down).
        startActivity();
        // The stale file is rejected, and rebuilding the playlist fails because no audio host is
        // running.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "ERROR:ERROR_EXPANDING"), broadcasts);
    }

    /**
     * Selecting refresh expands its action view until the work finishes. The finished expansion
     * collapses it again, replaces the rows with the served tracks and saves them again, so the
     * file now names track2.wav.
     */
    @Test
    public void refreshExpandsTheServedPlaylist() throws Exception {
        Audio567582_PlaylistManager.setCurrentPlaylist(playlist("saved"));
        send("SAVE");
        Audio567582 activity = startActivity();
        AudioHost audioHost = new AudioHost(8765, audioDir.getRoot());
        audioHost.start();
        try {
            MenuItem refresh = refreshItem(activity);
            assertTrue(activity.onOptionsItemSelected(refresh));
            assertTrue(refresh.isActionViewExpanded());
            host.idle();
        } finally {
            audioHost.stop();
        }
        assertTrue(broadcasts.contains("PLAYLIST_EXPANDED"));
        assertFalse(refreshItem(activity).isActionViewExpanded());
        assertEquals(Arrays.asList("Welcome", "Track one", "Live radio", "track1", "track2"), rows(activity));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(new String(Files.readAllBytes(host.app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8)
                .contains("track2.wav"));
    }

    /** A PLAY that waits for this playlist gets the expanded one, with the served tracks. */
    @Test
    public void expandedPlaylistReachesAPendingPlay() throws Exception {
        // Track two's duration is registered so the service can start it; index 4 exists only in
        // the expanded five-item playlist.
        String track2 = "http://localhost:8765/audio/track2.wav";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track2), new ShadowMediaPlayer.MediaInfo(4000, 0));
        AudioService service = host.service(AudioService.class);
        host.app.startService(new Intent("com.torvalin.djhaning.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.torvalin.djhaning.extra.TRACK_INDEX", 4)
                .putExtra("com.torvalin.djhaning.extra.PLAYLIST_ID", "Audio567582/playlist_0")
                .putExtra("com.torvalin.djhaning.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                        Audio567582_PlaylistManager.createLoadIntent(host.app, FILE), PendingIntent.FLAG_IMMUTABLE)));
        AudioHost audioHost = new AudioHost(8765, audioDir.getRoot());
        audioHost.start();
        try {
            // No file is saved, so the screen expands the playlist.
            startActivity();
        } finally {
            audioHost.stop();
        }
        assertTrue(broadcasts.contains("PLAYLIST_EXPANDED"));
        assertEquals(track2, service.getCurrentItem().uri);
        assertEquals(5, service.getPlaylist().size());
    }

    /**
     * With the host down the expansion fails with a single ERROR broadcast, and the refresh
     * spinner still collapses.
     */
    @Test
    public void refreshWithTheHostDownStopsTheSpinner() {
        Audio567582 activity = startActivity();
        broadcasts.clear();
        MenuItem refresh = refreshItem(activity);
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.idle();
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), broadcasts);
        assertFalse(refresh.isActionViewExpanded());
    }

    /**
     * Traces the rules on three items. With repeat off, previous from the start gives -1, and a
     * track end on index 2 gives -1 and keeps index 2. ONE_TRACK replays 2 when a track ends, but
     * a manual advance from the last item still gives -1. ALL_TRACKS wraps 2 to 0 and 0 back to 2.
     * In shuffle the order [1, 2, 0] is followed: from 2 the next is 0, then it wraps to 1, and
     * previous from 1 wraps back to 0.
     */
    @Test
    public void advanceAndPreviousFollowTheModes() {
        Playlist list = playlist("a", "b", "c");
        assertEquals(0, list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(-1, list.previous());
        list.setCurrentIndex(2);
        assertEquals(-1, list.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(2, list.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(-1, list.advance(Playlist.AdvanceReason.MANUAL));

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, list.previous());

        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffleOrder = new ArrayList<>(Arrays.asList(1, 2, 0));
        assertEquals(0, list.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, list.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, list.previous());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://localhost:8765/live", "Live radio", "stream", AudioItem.TrackType.LIVE);
        item.artist = "host";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at the end, so it is set back to 0 before reading.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(item, copy);
        // Equality alone is not enough: the copy must also keep the LIVE track type.
        assertTrue(copy.trackType.isLive());
    }
}

/*
 * Drives the player screen against a saved three-item playlist whose durations are registered with
 * ShadowMediaPlayer, and checks the bound AudioService and the screen's controls after clicks,
 * menu items and simulated time. Every test but the last calls open() first, which builds the
 * activity, drains queued work and only then fetches the service, so service is null until open()
 * runs. run() moves the main looper's clock forward and idles the host again, which is how
 * progress updates, blinking and track ends happen. The last test skips the screen and sends a
 * PLAY intent straight to the service.
 */
package com.torvalin.djhaning;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** Playback through the player screen with the bound AudioService, then the service's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Must equal the id saved in setUp and the id sent in the PLAY intent, or the service would
     * see a different playlist.
     */
    static final String ID = "Audio567582/playlist_0";
    /**
     * The remote URIs are also the keys registered with ShadowMediaPlayer and with the cache
     * service, so they must match character for character.
     */
    static final String T1 = "http://localhost:8765/audio/track1.wav";
    static final String T2 = "http://localhost:8765/audio/track2.wav";

    AppHost host;
    Audio567582 activity;
    AudioService service;

    /** A saved playlist the screen loads (asset 5 s, two remote tracks 3 s and 4 s), as a decoder knows them. */
    @Before
    public void setUp() throws IOException {
        // The playlist is saved under the same file name that the PLAY test's load intent reads.
        host = new AppHost();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.id = ID;
        builder.itemSourceType = Playlist.PlaylistBuilder.ItemSourceType.RESOURCES;
        builder.setItems(new String[] {"welcome.ogg", T1, T2}, new String[] {"Welcome", "Track one", "Track two"},
                null, new String[] {"file", "file", "file"});
        new Playlist.Loader(builder.build()).save(host.app, "Audio567582_playlist.json");
        // The asset is registered through its file descriptor while the remote tracks are
        // registered by URI string, so each duration only applies when the player is given the
        // source in that same form.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app.getAssets().openFd("welcome.ogg")),
                new MediaInfo(5000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(T1), new MediaInfo(3000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(T2), new MediaInfo(4000, 100));
    }

    /**
     * The service is fetched after idling so the activity's setup work has already run.
     */
    void open() {
        activity = Robolectric.buildActivity(Audio567582.class).setup().get();
        host.idle();
        service = host.service(AudioService.class);
    }

    /**
     * idleFor runs delayed posts such as progress ticks up to the new clock time, and host.idle
     * then handles whatever those posts queued; after a 200 ms start, run(2000) puts playback near
     * 2200 ms.
     */
    void run(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.idle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        host.idle();
    }

    /**
     * Builds a context-menu item for row track in the given group; group 18 is the one the seek
     * test uses to reset the position.
     */
    void context(int group, int track) {
        activity.onContextItemSelected(AppHost.rowMenuItem(activity, track, group));
        host.idle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    SeekBar seekBar() {
        return activity.findViewById(R.id.seekbar);
    }

    /**
     * Row 0 is the 5000 ms asset, so the seek bar max is 5000 and the total reads 0:05; after 200
     * + 2000 ms the label reads 0:02 and progress is within 200 of 2000.
     */
    @Test
    public void rowPlaysTrack() {
        open();
        activity.onItemClick(0);
        host.idle();
        run(200);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Welcome", text(R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(5000, seekBar().getMax());
        assertEquals("0:05", text(R.id.time_total));
        run(2000);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2000, seekBar().getProgress(), 200);
    }

    /**
     * While paused, the current-time label hides after 500 ms and shows again after another 500
     * ms; resuming leaves it visible.
     */
    @Test
    public void pauseBlinksAndPlayResumes() {
        open();
        click(R.id.play);
        run(200);
        assertEquals("Welcome", text(R.id.track_title));
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        run(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        run(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
    }

    /**
     * Stopping 1200 ms into track one puts progress back to 0 and the time to 0:00, shows the play
     * button and empties the title.
     */
    @Test
    public void menuStopResetsControls() {
        open();
        activity.onItemClick(1);
        host.idle();
        run(1200);
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(0, seekBar().getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("", text(R.id.track_title));
    }

    /**
     * Next from row 0 moves to track one, whose 3000 ms length reads 0:03; prev returns to Welcome
     * and playback keeps going.
     */
    @Test
    public void nextAndPrevMoveTheTrack() {
        open();
        activity.onItemClick(0);
        host.idle();
        run(200);
        click(R.id.next);
        run(200);
        assertEquals("Track one", text(R.id.track_title));
        assertEquals(T1, service.getCurrentItem().uri);
        assertEquals("0:03", text(R.id.time_total));
        click(R.id.prev);
        run(200);
        assertEquals("Welcome", service.getTitle());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    /**
     * A user drag to 2500 ms seeks the service to 2500, and the label reads 0:02, so the fraction
     * of a second is dropped. Context group 18 on row 1 then sets the position, the bar and the
     * cache's stored progress for T1 (set to 40 here) back to 0.
     */
    @Test
    public void seekBarDragSeeksAndContextResetsToZero() {
        open();
        activity.onItemClick(1);
        host.idle();
        run(200);
        SeekBar bar = seekBar();
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2500, true);
        host.idle();
        assertEquals(2500, bar.getProgress());
        assertEquals(2500, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setItemProgress(T1, 40);
        context(18, 1);
        assertEquals(0, service.getPosition(), 100);
        assertEquals(0, bar.getProgress(), 100);
        assertEquals(0, cache.getItem(T1).progress);
    }

    /**
     * Each indicator click shows a toast, changes the service's mode and stores the mode's name in
     * preferences; the repeat icon switches to the repeat-one drawable.
     */
    @Test
    public void shuffleAndRepeatButtonsSetModes() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable())
                        .getCreatedFromResId());
    }

    /**
     * The file name must match the preferences file the screen writes the modes to.
     */
    android.content.SharedPreferences prefs() {
        return activity.getSharedPreferences("com.torvalin.djhaning.AudioActivity", 0);
    }

    /**
     * The shared text joins the track title and its URI.
     */
    @Test
    public void menuShareSendsTheTrack() {
        open();
        activity.onItemClick(0);
        host.idle();
        run(200);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Welcome welcome.ogg", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The repeat modes, set from the options menu, decide what follows a track's end. */
    @Test
    public void trackEndFollowsRepeatMode() {
        open();
        activity.onItemClick(1);
        host.idle();
        run(3200);
        assertEquals("Track two", service.getTitle());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        run(4100);
        assertEquals(T2, service.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        run(4100);
        assertEquals("Welcome", text(R.id.track_title));
        activity.onItemClick(2);
        host.idle();
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        run(4300);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void unplayableTrackShowsError() {
        // The exception is registered before open(), so preparing T2 fails; the service stays
        // Stopped and the title shows the error.
        ShadowMediaPlayer.addException(DataSource.toDataSource(T2), new IOException("unsupported format"));
        open();
        activity.onItemClick(2);
        host.idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("Unable to play Track two", text(R.id.track_title));
    }

    /** PLAY for a playlist the service does not hold: it fires the load intent and plays once loaded. */
    @Test
    public void playLoadsMissingPlaylist() {
        // No activity is opened; the service instance is taken directly. The TITLE extra takes the
        // place of the playlist's own "Track one", and the pending intent loads the saved file
        // once the service finds it does not hold the playlist.
        service = host.service(AudioService.class);
        Intent play = new Intent("com.torvalin.djhaning.audio.action.PLAY", null, host.app, AudioService.class);
        play.putExtra("com.torvalin.djhaning.extra.TRACK_INDEX", 1);
        play.putExtra("com.torvalin.djhaning.extra.PLAYLIST_ID", ID);
        play.putExtra("com.torvalin.djhaning.extra.TITLE", "Track one (cached)");
        play.putExtra("com.torvalin.djhaning.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                Audio567582_PlaylistManager.createLoadIntent(host.app, "Audio567582_playlist.json"),
                PendingIntent.FLAG_IMMUTABLE));
        host.app.startService(play);
        host.idle();
        run(200);
        assertEquals(ID, service.getPlaylist().id);
        assertEquals(T1, service.getCurrentItem().uri);
        assertEquals("Track one (cached)", service.getTitle());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }
}

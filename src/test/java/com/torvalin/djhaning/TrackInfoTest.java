/*
 * Robolectric tests of the track-info dialog, opened by handing the activity a context item of
 * group 6 whose id picks the track. Each test starts a local AudioHost on port 8765 over a fresh
 * temporary folder, builds the activity through the controller, calls host.idle() and reads the
 * dialog's text views. infoDialog requires exactly one showing dialog, owned by the controller's
 * current activity. The cases cover a live stream with status figures, an asset with embedded
 * tags, a failed fetch, a cancelled fetch, and recreating the screen before and after a fetch
 * ends.
 */
package com.torvalin.djhaning;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.torvalin.djhaning.stubs.AudioHost;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info (context item 6), and the screen recreated while it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Menu item ids for trackInfo: the tests expect 0 to give the Welcome asset and 2 the live
     * radio stream.
     */
    private static final int ASSET = 0, LIVE = 2;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final AppHost host = new AppHost();
    private final ActivityController<Audio567582> controller = Robolectric.buildActivity(Audio567582.class);
    private AudioHost server;
    /**
     * Set once in setUp, so after controller.recreate() it still holds the old instance until it
     * is reassigned from controller.get().
     */
    private Audio567582 activity;

    @Before
    public void setUp() throws Exception {
        // The shipped playlist is built from the host's playlist.m3u.
        server = new AudioHost(8765, folder.newFolder());
        // The new folder is empty, so start() writes track1.wav and track2.wav, and the status
        // title is track1; port 8765 is also the port the silent ServerSocket takes over in the
        // cancelling test.
        server.start();
        activity = controller.setup().get();
        host.idle();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Calls onContextItemSelected directly with the menu item, so no context menu is built or
     * shown.
     */
    private void trackInfo(int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // A view that is not VISIBLE gives null, so assertNull checks that a field is hidden; the
        // view is taken to be a TextView.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** The one dialog on screen, of the current activity. */
    private Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Counting the distinct showing dialogs catches a stale dialog of a recreated activity
        // still on screen beside the new one.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).distinct().count());
        assertSame(controller.get(), dialog.getOwnerActivity());
        return dialog;
    }

    @Test
    public void liveStreamShowsTheStatusPageFigures() {
        trackInfo(LIVE);
        host.idle();
        Dialog dialog = infoDialog();
        assertEquals("Live radio\n\ntrack1", text(dialog, R.id.title_text));
        // The status line is 0,1,0,32,0,128,track1: nothing has connected to /live, maxListeners
        // defaults to 32, and the generated tone's byte rate of 16000 gives 16000 * 8 / 1000 = 128
        // kbps.
        assertEquals("Stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\n"
                + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void assetShowsItsEmbeddedTags() throws Exception {
        // Keys descriptor-based sources by their start offset, so a retriever given the same
        // asset's descriptor and offset resolves to this source and its tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = host.app.getAssets().openFd("welcome.ogg");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Hello");
        asset.close();
        trackInfo(ASSET);
        host.idle();
        Dialog dialog = infoDialog();
        assertEquals("Welcome\n\nThe Band - Hello", text(dialog, R.id.title_text));
        // An asset has no status figures, so that field stays hidden.
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void failedFetchStillOpensTheDialogAndIsNotRepeated() {
        server.stop();
        trackInfo(LIVE);
        host.idle();
        Dialog dialog = infoDialog();
        assertEquals("Live radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        // Dismissed so that the second infoDialog call finds only one showing dialog.
        dialog.dismiss();

        trackInfo(LIVE);
        // Right after the second selection no fetch task exists, so the failed fetch is not
        // started again.
        assertNull(activity.trackInfoTask);
        host.idle();
        assertEquals("Live radio", text(infoDialog(), R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        // Stopping the server frees port 8765 for the silent socket.
        server.stop();
        // A host that takes the connection and never answers keeps the fetch running.
        try (ServerSocket silent = new ServerSocket(8765)) {
            trackInfo(LIVE);
            TrackInfoTask task = activity.trackInfoTask;
            ShadowDialog.getLatestDialog().cancel();
            shadowOf(getMainLooper()).idle();
            assertTrue(task.isCancelled());
        }
        // Closing the socket ends the blocked connection, so the cancelled task can finish.
        host.idle();
        assertNull(activity.trackInfoTask);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    /** The recreated screen starts before its playlist is loaded again, and fetches anew. */
    @Test
    public void pendingAssetFetchSurvivesRecreation() {
        trackInfo(ASSET);
        controller.recreate();
        host.idle();
        // No tags were registered in this test, so the title is only Welcome.
        assertEquals("Welcome", text(infoDialog(), R.id.title_text));
    }

    @Test
    public void trackInfoDialogSurvivesRecreation() {
        trackInfo(LIVE);
        host.idle();
        String title = text(infoDialog(), R.id.title_text), figures = text(infoDialog(), R.id.shoutcast_text);
        CharSequence nowPlaying = ((TextView) activity.findViewById(R.id.track_title)).getText();
        controller.recreate();
        host.idle();
        activity = controller.get();
        Dialog dialog = infoDialog();
        assertEquals(title, text(dialog, R.id.title_text));
        assertEquals(figures, text(dialog, R.id.shoutcast_text));
        assertEquals("The audio host's live stream", text(dialog, R.id.description_text));
        assertEquals(nowPlaying, ((TextView) activity.findViewById(R.id.track_title)).getText());
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // The recreated activity's options menu must still offer the refresh item.
        assertNotNull(menu.findItem(R.id.refresh));
    }
}

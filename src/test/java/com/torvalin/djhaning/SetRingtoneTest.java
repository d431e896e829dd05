/*
 * Checks setting a track as the ringtone (context group 1) or notification sound (group 2) from
 * the player screen, and SetRingtoneService started directly. setUp starts an AudioHost because
 * the shipped playlist is built from the host's playlist.m3u. It also grants storage permission,
 * sets a GSM phone and allows writing system settings, so each test starts from a state where
 * setting a sound works and changes only what it refuses on. It records the RINGTONE_SET and ERROR
 * broadcasts. A MediaStoreProvider registered for "media" keeps inserted rows, so a default-sound
 * URI can be traced back to the copied file.
 */
package com.torvalin.djhaning;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.torvalin.djhaning.stubs.AudioHost;
import com.torvalin.djhaning.stubs.MediaStoreProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Set a track as ringtone / notification sound (context items 1 and 2), SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Row indexes in the shipped playlist: row 0 is the Welcome asset and row 2 is the live radio
     * stream.
     */
    private static final int ASSET = 0, LIVE = 2;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final AppHost host = new AppHost();
    /**
     * The provider is set up during field initialization, before setUp launches the activity.
     */
    private final MediaStoreProvider mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    private final List<Intent> results = new ArrayList<>();
    private Audio567582 activity;
    private AudioHost server;

    @Before
    public void setUp() throws Exception {
        // The shipped playlist is built from the host's playlist.m3u.
        server = new AudioHost(8765, folder.newFolder());
        server.start();
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        phoneType(TelephonyManager.PHONE_TYPE_GSM);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
        activity = Robolectric.buildActivity(Audio567582.class).setup().get();
        host.idle();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void phoneType(int type) {
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(type);
    }

    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    /**
     * The row index is passed as the item id and the menu group as the group id.
     */
    private void select(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.idle();
    }

    /** The default sound of the type is a copy of the asset in dir, known to the media store. */
    private void assertDefaultSound(int type, String dir) throws Exception {
        // Resolves the default sound URI to its media-store row id, reads the row's file path, and
        // checks that the file sits in the public directory and has the asset's exact bytes.
        assertEquals(SetRingtoneService.RINGTONE_SET, results.get(0).getAction());
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        File file = new File(mediaStore.rows.get(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Environment.getExternalStoragePublicDirectory(dir), file.getParentFile());
        try (InputStream asset = host.app.getAssets().open("welcome.ogg")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void assetBecomesTheRingtone() throws Exception {
        select(1, ASSET);
        assertDefaultSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
    }

    @Test
    public void notificationSoundNeedsNoTelephony() throws Exception {
        // Without a phone a notification sound is still set, while a ringtone is refused in
        // refusals().
        phoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(2, ASSET);
        assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
    }

    /**
     * Checks the refusals in order: a live stream, a device without a phone, then system settings
     * that cannot be written, which shows a dialog. None of them sends a result broadcast.
     */
    @Test
    public void refusals() {
        select(1, LIVE);
        assertEquals("Unable to set a live stream as the ringtone", ShadowToast.getTextOfLatestToast());

        phoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, ASSET);
        assertEquals("Unable to set a ringtone on a device without a phone", ShadowToast.getTextOfLatestToast());

        writeSettings(AppOpsManager.MODE_ERRORED);
        select(1, ASSET);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("To set sounds, allow this app to modify system settings.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, results.size());
    }

    @Test
    public void unreadableTrackGivesAnError() {
        // A FILE item that names an asset that does not exist makes the service broadcast ERROR
        // with the URI in its message, and no default ringtone is set.
        Intent intent = new Intent(host.app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM,
                        new AudioItem("missing.ogg", "Missing", "", AudioItem.TrackType.FILE))
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        host.app.startService(intent);
        host.idle();
        assertEquals(SetRingtoneService.ERROR, results.get(0).getAction());
        assertEquals("Unable to set the ringtone: missing.ogg",
                results.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }
}

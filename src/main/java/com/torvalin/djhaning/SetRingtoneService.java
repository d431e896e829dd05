/*
 * Handles one intent at a time on the IntentService worker thread, reading the track, an optional
 * asset folder and the sound type from extras. onHandleIntent runs the steps in a fixed order:
 * pick the shared folder, fill a file there through openAudio and copy, add a media store row
 * through register, then set the default and read it back. An exception from any step becomes a
 * single ERROR broadcast, so each intent yields exactly one local broadcast.
 */
package com.torvalin.djhaning;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification or alarm sound: puts its audio (from the
 * app's assets, the download cache or the network) in the shared folder for that sound type,
 * registers the file with the media store and sets it with RingtoneManager. Broadcasts
 * RINGTONE_SET, or ERROR with a message when a step fails.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.torvalin.djhaning.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.torvalin.djhaning.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.torvalin.djhaning.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.torvalin.djhaning.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.torvalin.djhaning.SetRingtoneService.ERROR";
    static final String EXTRA_ERROR_MESSAGE = "com.torvalin.djhaning.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item gives null here; the dereference at item.uri then throws inside the try
        // and is reported as ERROR.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to -1, which getDirectory rejects; the error text then names a
        // ringtone, the fallback of getTypeName.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        Intent result;
        try {
            File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
            // An existing folder is used as it is; mkdirs is tried only when it is missing.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException(getString(R.string.set_sound_no_folder, dir.getPath()));
            }
            // The file takes the last segment of the item's uri, so "sounds/bell.mp3" becomes
            // bell.mp3 and replaces any earlier file of that name; a uri with no path yields null,
            // which the File constructor rejects with a NullPointerException.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            // The file must be complete before register, because the media store row points at
            // this path.
            copy(openAudio(item, folder), file);
            Uri uri = register(file, item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // The platform ignores a uri it cannot type as audio instead of throwing.
            if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                // The read-back value differs from the inserted uri, so the sound is reported as
                // not taken even though the file and its row remain.
                throw new IOException(getString(R.string.set_sound_not_taken, file.getName()));
            }
            result = new Intent(RINGTONE_SET);
        } catch (Exception ex) {
            // Exceptions such as NullPointerException often carry no message, so the class name
            // and text from toString serve as the reason.
            String reason = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            result = new Intent(ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.set_sound_error, getTypeName(type), reason));
        }
        // An IntentFilter matches only when it lists every category of the intent, so receivers
        // must include CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers only to receivers registered inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Only the three sound types have a shared folder; any other value, including the default of
     * -1, throws and ends as an ERROR broadcast.
     */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Any type other than notification or alarm, including invalid ones, is named as a ringtone.
     */
    private String getTypeName(int type) {
        return getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
    }

    /** The track's audio: the asset under the playlist's folder, the cached copy, or a download. */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "bells" and uri "ding.ogg" the asset opened is "bells/ding.ogg"; a null
            // or empty folder opens the uri at the assets root.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // The cache map may be null or may list a file that has since been removed; both cases
        // fall through to a download.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cache != null && cache.isCached(item.uri)) {
            File cached = new File(cache.getPath(item.uri));
            if (cached.exists()) {
                return new FileInputStream(cached);
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        int code = connection.getResponseCode();
        // Only a non-200 reply disconnects here; on success the connection's stream is returned
        // open and copy closes it.
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException(getString(R.string.set_sound_download_failed, code, item.uri));
        }
        return connection.getInputStream();
    }

    /** Copies in to file and closes in; a partial file is deleted. */
    private static void copy(InputStream in, File file) throws IOException {
        // Resources open in order, so if creating the FileOutputStream fails, source is still
        // closed before the catch runs.
        try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = source.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        } catch (IOException ex) {
            // An IOException partway through leaves a truncated file, which is removed before the
            // exception is rethrown.
            file.delete();
            throw ex;
        }
    }

    /** Registers file with the media store as a sound of the type, replacing an earlier entry. */
    private Uri register(File file, AudioItem item, int type) throws IOException {
        String path = file.getAbsolutePath();
        String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Exactly one of the three flags is true, matching the requested type, and IS_MUSIC is
        // cleared.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // The platform chooses the internal or the external audio table from the path.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // Removing any row with the same path first keeps repeated settings of one track from
        // leaving duplicate entries.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = getContentResolver().insert(table, values);
        // The content resolver returns null when the insert fails, and that is turned into an
        // IOException so it reaches the ERROR broadcast.
        if (uri == null) {
            throw new IOException(getString(R.string.set_sound_not_registered, file.getName()));
        }
        return uri;
    }
}

package com.torvalin.djhaning;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, intents are handled one at a time on a worker thread, while onStartCommand
 * runs on the main thread; the volatile fields are shared between the two. Status is also written
 * to shared preferences so other components can read it without binding.
 */
public class Audio567582_PlaylistManager extends IntentService {
    /**
     * Base name for shared preferences.
     */
    private static final String PREFS_NAME = "com.torvalin.djhaning.Audio567582.PlaylistManager";

    private static final String PARAM_ACTION_LOAD = "com.torvalin.djhaning.Audio567582.PlaylistManager.action.LOAD";
    private static final String PARAM_ACTION_EXPAND = "com.torvalin.djhaning.Audio567582.PlaylistManager.action.EXPAND";
    private static final String PARAM_ACTION_SAVE = "com.torvalin.djhaning.Audio567582.PlaylistManager.action.SAVE";
    private static final String PARAM_ACTION_CANCEL = "com.torvalin.djhaning.Audio567582.PlaylistManager.action.CANCEL";

    private static final String PARAM_KEY_FILENAME = "com.torvalin.djhaning.PlaylistManager.extra.FILENAME";
    private static final String PARAM_KEY_MAX_AGE_MILLISECS = "com.torvalin.djhaning.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PARAM_KEY_STATUS = "com.torvalin.djhaning.PlaylistManager.extra.STATUS";
    private static final String PARAM_KEY_PLAYLIST_ID = "com.torvalin.djhaning.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PARAM_KEY_FILES_RES_ID = "com.torvalin.djhaning.PlaylistManager.extra.FILES_RES_ID";
    private static final String PARAM_KEY_TITLES_RES_ID = "com.torvalin.djhaning.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PARAM_KEY_DESCRIPTIONS_RES_ID = "com.torvalin.djhaning.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PARAM_KEY_TRACK_TYPES_RES_ID = "com.torvalin.djhaning.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PARAM_KEY_SAVE_AFTER_EXPANDING = "com.torvalin.djhaning.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.torvalin.djhaning.Audio567582.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.torvalin.djhaning.Audio567582.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.torvalin.djhaning.Audio567582.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.torvalin.djhaning.Audio567582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.torvalin.djhaning.Audio567582.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Static, so it is shared by every instance of this service in the process.
     */
    private static Playlist currentPlaylist;

    /**
     * Status; enum names are used as values in shared preferences retrieved by readStatus().
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared preferences key for the status.
     */
    private static final String STATUS_PREF = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Playlist builder used to expand the current playlist.
     */
    private volatile Playlist.Builder expander;
    /**
     * Once set by CANCEL, it is never reset for the life of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Playlist loader (also used for saving).
     */
    private volatile Playlist.Loader loader;

    public Audio567582_PlaylistManager() {
        super("Audio567582_PlaylistManager");
    }

    /**
     * Preferences name prefix (used in conjunction with with relative preference keys).
     *
     * @return
     */
    public static String getPrefsName() {
        // The status itself is stored under PREFS_NAME without this trailing dot.
        return PREFS_NAME + ".";
    }

    /**
     * Create an intent which can be passed startService(Intent) to load a playlist.
     *
     * @param context
     * @param filename
     * @return
     */
    static Intent createLoadIntent(Context context, final String filename) {
        final Intent intent = new Intent(
                Audio567582_PlaylistManager.PARAM_ACTION_LOAD, null, context, Audio567582_PlaylistManager.class);

        intent.putExtra(PARAM_KEY_FILENAME, filename);

        // Always load.
        final long maxAgeMillis = 0;
        intent.putExtra(PARAM_KEY_MAX_AGE_MILLISECS, maxAgeMillis);

        return intent;
    }

    /**
     * Load a playlist.
     * @param filename
     * @param maxAgeMillis      if specified, the age of the file is compared to the current system time; if the file
     *                          age exceeds this threshold, the status is set to STALE and no playlist is returned.
     * @return
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before loading so that onStartCommand and onDestroy can mark it
        // cancelled mid-load.
        loader = new Playlist.Loader();

        if( loader != null ) {
            try {
                // Get the system time; this value is used to check the age of the file.
                final long loadTime = System.currentTimeMillis();

                // Load the file.
                loader.load(this, filename);

                // If loading was cancelled or failed, skip it.
                if( loader.isCancelled() || loader.state == Playlist.Loader.State.FAILED ) {
                    // A failed load is an error; a cancelled one keeps LOADING until the caller
                    // replaces it.
                    if( loader.state == Playlist.Loader.State.FAILED ) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // Should the file be ignored, if it's too old?
                if( maxAgeMillis > 0 ) {
                    // Get the file age, and compare it to the cutoff age.
                    final long fileAgeMillis = loadTime - loader.savedTime;

                    // A save time in the future counts as stale. Example: maxAgeMillis 86400000
                    // and a file saved 25 hours ago (90000000 ms) gives STALE.
                    if( (fileAgeMillis < 0) || (fileAgeMillis > maxAgeMillis) ) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                // Update the current playlist to the playlist which was loaded.
                playlist = new Playlist(loader, this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told before currentPlaylist changes; onHandleIntent sets
                // currentPlaylist afterwards.
                AudioService.onPlaylistLoaded( playlist );

            } catch (FileNotFoundException ex) {
                // A missing file is reported as NOT_FOUND and is not logged; other I/O errors are
                // logged and reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Get the status, without initializing an instance of this class.
     * @param context
     * @return
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        final PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if( prefs != null ) {
            if( prefs.contains(STATUS_PREF) ) {
                // valueOf throws if the stored name is not a PlaylistStatus constant, so renaming
                // constants breaks reading values that are already stored.
                return PlaylistStatus.valueOf( prefs.getString( STATUS_PREF, defaultValue.name()) );
            }
        }

        return defaultValue;
    }

    /**
     * Set the current playlist.
     * @param currentPlaylist
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio567582_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Save a playlist to a file.
     * @param playlist
     * @param filename
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null or empty playlist or filename falls through to ERROR_SAVING.
        if( playlist != null && filename != null && !"".equals(filename) ) {
            try {
                setStatus(PlaylistStatus.SAVING);

                loader = new Playlist.Loader(playlist);
                if( loader == null ) {
                    return;
                }

                // Write the playlist to the file.
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);

                // This return keeps a successful save from reaching the error broadcast below.
                return;

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void putStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if( prefs == null ) {
            return;
        }

        final SharedPreferences.Editor prefsEditor = prefs.edit();
        if( prefsEditor == null ) {
            return;
        }

        prefsEditor.putString(key, value.name());
        // commit() writes synchronously, so readStatus sees the new value once setStatus returns.
        prefsEditor.commit();
    }

    /**
     * Set the current status and update shared preferences (for use by activities, without need to bind to the
     * service).
     *
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        putStatus(STATUS_PREF, status);
    }

    /**
     * Broadcast playlist saved intent to the app's local broadcast manager.
     */
    private void broadcastSaved(final String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_KEY_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status the caller set just before this call.
        intent.putExtra(PARAM_KEY_STATUS, status.name());

        if( filename != null ) {
            intent.putExtra(PARAM_KEY_FILENAME, filename);
        }
        if( playlistId != null ) {
            intent.putExtra(PARAM_KEY_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio567582_PlaylistManager.currentPlaylist;
    }

    /**
     * Whether the stored status says the playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Whether the stored status says the playlist is being loaded or expanded.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus stat = readStatus(context);
        return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether the stored status says the playlist is being saved or expanded.
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus stat = readStatus(context);
        return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while saving, so destroying the service does not signal an
        // in-progress save to stop.
        if (this.status != PlaylistStatus.SAVING && loader != null && (loader.state == Playlist.Loader.State.PENDING || loader.state == Playlist.Loader.State.RUNNING) ) {
            // Signal the loader to cancel.
            loader.state = Playlist.Loader.State.CANCELLED;
        }

        if( expander != null && ( expander.state == Playlist.Builder.State.PENDING || expander.state == Playlist.Builder.State.RUNNING) ) {
            // Signal the builder to cancel.
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }

        final String action = intent.getAction();

        // LOADING is stored before the filename is checked.
        if (PARAM_ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(PARAM_KEY_FILENAME);

            // Get maximum age of file we're allowed to read (milliseconds ago).
            final long millisecsPerDay = 86400000;
            final long maxAgeMillis = intent.getLongExtra(PARAM_KEY_MAX_AGE_MILLISECS, millisecsPerDay);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load a playlist.
            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // A cancelled expander left from an earlier EXPAND also makes this load count as
            // cancelled.
            if ( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if( playlist != null ) {
                // Broadcast PLAYLIST_LOADED intent to the app's local broadcast manager.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Set before the broadcast so receivers calling getCurrentPlaylist() get the new
                // playlist.
                Audio567582_PlaylistManager.currentPlaylist = playlist;

                broadcastIntent.putExtra(PARAM_KEY_FILENAME, filename);
                broadcastIntent.putExtra(PARAM_KEY_PLAYLIST_ID, playlist.id);

                broadcastManager.sendBroadcast(broadcastIntent);

            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(PARAM_KEY_STATUS, status.name());
                broadcastIntent.putExtra(PARAM_KEY_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

        } else if (PARAM_ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            final Playlist playlist = currentPlaylist;
            if( playlist == null ) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Non-null once the playlist has been expanded.
            Playlist builtList = null;

            // Get the resource id, if supplied, for each item.
            final int filesId = intent.getIntExtra(PARAM_KEY_FILES_RES_ID, 0);
            final int titlesId = intent.getIntExtra(PARAM_KEY_TITLES_RES_ID, 0);
            final int descriptionsId = intent.getIntExtra(PARAM_KEY_DESCRIPTIONS_RES_ID, 0);
            final int typesId = intent.getIntExtra(PARAM_KEY_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(PARAM_KEY_FILENAME);
            // An empty filename turns saving off; a null filename passes here but savePlaylist
            // then reports ERROR_SAVING.
            final boolean saveIfModified = intent.getBooleanExtra(PARAM_KEY_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);

            Intent broadcastIntent;

            if( cancelled ) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if( playlist != null ) {
                final Resources resources = getResources();
                if( resources != null ) {

                    // Get the four arrays of item values from resources.
                    expander = new Playlist.Builder(playlist.id, playlist.name);
                    if( expander != null ) {
                        final String[] files = resources.getStringArray(filesId);
                        final String[] titles = resources.getStringArray(titlesId);
                        final String[] descriptions = resources.getStringArray(descriptionsId);
                        final String[] trackTypes = resources.getStringArray(typesId);

                        expander.title       = playlist.title;
                        expander.genre       = playlist.genre;
                        expander.description = playlist.description;
                        expander.comment     = playlist.comment;
                        builtList = expander.addItems(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }

            // If the playlist expansion was canceled, transmit this notice.
            if( expander != null && expander.isCancelled() ) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }

            // If the playlist was expanded, update the current playlist and notify the service.
            if( builtList != null ) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the expanded playlist; currentPlaylist is replaced only
                // below.
                AudioService.onPlaylistExpanded( builtList );

                // Broadcast the expanded playlist.
                broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Keep the new playlist as the current playlist.
                Audio567582_PlaylistManager.currentPlaylist = builtList;

                broadcastIntent.putExtra(PARAM_KEY_PLAYLIST_ID, builtList.id);
                broadcastManager.sendBroadcast(broadcastIntent);

                if( saveIfModified ) {
                    // Saving runs after the EXPANDED broadcast, so the stored status then moves on
                    // to SAVING and then SAVED or ERROR_SAVING.
                    savePlaylist(builtList, filename);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlist.id);
            }

        } else if (PARAM_ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever was last loaded, expanded or set through setCurrentPlaylist().
            final Playlist playlist = Audio567582_PlaylistManager.currentPlaylist;
            final String filename = intent.getStringExtra(PARAM_KEY_FILENAME);
            savePlaylist(playlist, filename);

        } else if (PARAM_ACTION_CANCEL.equals(action)) {
            // Nothing to do; cancelling is handled in onStartCommand().

        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL reaches work that is already
     * running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If we are asked to stop, signal the loader or expander to cancel what it's doing, if possible.
        if( intent != null && (
                PARAM_ACTION_CANCEL.equals(intent.getAction())) ) {

            // Set a flag which will cause onHandleIntent to not continue the action it was performing.
            cancelled = true;

            // Signal the loader to cancel.
            if (loader != null) {
                loader.state = Playlist.Loader.State.CANCELLED;
            }

            // Signal the expander to cancel.
            if (expander != null) {
                expander.cancel();
            }

            // stopSelf() without a start id stops the service even if other intents are still
            // queued.
            stopSelf();
        }

        // The CANCEL intent is still passed on and queued; onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}

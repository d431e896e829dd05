/*
 * Shows one playlist of audio tracks on an Android screen and drives playback and caching of those
 * tracks through two bound services. In onStart it binds a playback service and a cache service
 * and registers three local broadcast receivers, and onStop releases all of them. The playlist is
 * either built from resource arrays or loaded and expanded by a playlist manager service. Each
 * manager result replaces the screen's playlist, is synced into the playback service and redraws
 * the list. Shuffle and repeat modes are stored in shared preferences and applied to both the
 * local playlist and the service's playlist. A context menu on each row sets a track as a
 * ringtone, notification or alarm sound (after write-settings and storage permission round trips),
 * shares it, shows a track-info dialog, or drives cache downloads and playback of that row.
 */
package com.torvalin.djhaning;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control bar and its own row-click and
 * context-menu listener for the list adapter. Its fields hold the two bound services, cached view
 * references that are looked up lazily, and pending state that has to survive permission screens,
 * dialogs and activity recreation.
 */
public class Audio567582 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Turns playback-service broadcasts into control-bar updates. Broadcasts arrive only between
     * onStart and onStop, because the receiver is registered and unregistered there.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The check comes before any extra is read. A broadcast is ignored while the service
            // is unknown or is playing a playlist that does not match this screen's, so playback
            // started from elsewhere never repaints these controls.
            if (!isPlayingCurrent()) {
                return;
            }

            if ("com.torvalin.djhaning.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState state;
                String stateName = intent.getStringExtra("com.torvalin.djhaning.extra.STATE");
                // Enum valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant, and NullPointerException when the extra is missing, so
                // the sender must always include a valid state name.
                state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is loading. The title comes straight from the service, the pause
                    // button is shown in advance, and the position display returns to zero until
                    // Playing arrives and updatePlaybackViews reads the real duration.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // updatePlaybackViews sets the seek bar maximum from the duration and
                        // schedules progressUpdater, which keeps the position moving once per
                        // second while the service reports playing.
                        updatePlaybackViews();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // The play button comes back and the current-time text starts blinking
                        // through blinkTask. stopBlink in the other cases makes the text visible
                        // again.
                        startBlink();
                        break;

                    case Stopped:
                        // onStop clears the cached seekBar, so a Stopped broadcast after a restart
                        // has to look it up again before resetting it.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is blanked only when it shows something other than the
                        // no-track placeholder. A screen already showing the placeholder keeps it.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows so that per-row playing and paused
                // indicators follow the service. The recyclerView is assigned in onCreate and is
                // used here without a null check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else if ("com.torvalin.djhaning.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units the service reports for getDuration, which
                    // updatePlaybackViews uses as the seek bar maximum. Both the bar and the
                    // elapsed-time text are updated from it.
                    int position = intent.getIntExtra("com.torvalin.djhaning.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            } else if ("com.torvalin.djhaning.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.torvalin.djhaning.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track placeholder. A non-empty text is
                // dropped, and the title blanked, when the service is stopped and the title
                // currently shows something other than the placeholder, matching what the Stopped
                // case does.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
                return;
            } else if ("com.torvalin.djhaning.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.torvalin.djhaning.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title untouched. Otherwise the error text
                // replaces the title until the next title update.
                String errorMessage = intent.getStringExtra("com.torvalin.djhaning.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torvalin.djhaning.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.torvalin.djhaning.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives results from the playlist manager service that loadPlaylist, expandPlaylist and
     * savePlaylistFile start. A successful load or expansion replaces the screen's playlist with
     * the one the manager holds.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torvalin.djhaning.Audio567582.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist or is already playing this screen's old playlist, meaning this
                // screen owns playback and the service should be pointed at the new playlist.
                boolean resume = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().matches(Audio567582.this.playlist)) {
                        resume = true;
                    }
                }
                // The modes are read before the swap so that the incoming playlist keeps the
                // user's saved shuffle and repeat modes rather than whatever the manager stored
                // with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over its result through a static accessor. A null result
                // leaves the current playlist and every view as they are.
                Playlist playlist = Audio567582_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio567582.this.playlist = playlist;
                    Audio567582.this.playlist.repeatMode = repeatMode;
                    Audio567582.this.playlist.shuffleMode = shuffleMode;

                    // Passes the new playlist to the service while trying to keep the service's
                    // current track selected in it (see syncServicePlaylist).
                    syncServicePlaylist(Audio567582.this.playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // After a load, the playlist is handed back to the manager and written to the
                    // playlist file again. The expansion branch below does not save, because
                    // expandPlaylist already asks the manager to save after expanding.
                    savePlaylistFile();

                    // When this screen owned playback, the service is given the same playlist
                    // again with its queue position reset to 0.
                    if (resume) {
                        audioService.setPlaylist(Audio567582.this.playlist);
                        audioService.queueIndex = 0;
                    }

                    // Refreshing the views does not restart the blink, so a service paused on this
                    // playlist needs startBlink again here.
                    updatePlaybackViews();
                    if (audioService != null && isPlayingCurrent()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                }
            } else if ("com.torvalin.djhaning.Audio567582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist could not be loaded, for example because it was older than
                // the maximum age passed to loadPlaylist, so the playlist is rebuilt by expansion,
                // which also shows the refresh progress.
                expandPlaylist();
            } else if ("com.torvalin.djhaning.Audio567582.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same steps as for a loaded playlist, without saving. The refresh progress is
                // hidden whether or not a playlist came back.
                boolean resume = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().matches(Audio567582.this.playlist)) {
                        resume = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio567582_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio567582.this.playlist = playlist;
                    Audio567582.this.playlist.repeatMode = repeatMode;
                    Audio567582.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio567582.this.playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (resume) {
                        audioService.setPlaylist(Audio567582.this.playlist);
                        audioService.queueIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.torvalin.djhaning.Audio567582.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.torvalin.djhaning.Audio567582.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is optional. When present it must name a PlaylistStatus
                // constant, or valueOf throws. Only an expansion error needs a reaction here,
                // because that is the case in which refresh progress is showing.
                String stateName = intent.getStringExtra("com.torvalin.djhaning.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs off the UI thread and walks the playlist, reconciling each item's cache record with the
     * files on storage and with the playback service's current item. It returns whether any record
     * changed, so onPostExecute redraws the list only when needed. The activity field must be set
     * before execute; cacheConnection does this.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio567582 activity;

        @Override
        protected final void onCancelled() { }

        @Override
        protected final Object doInBackground(Object... args) {
            boolean changed = false;
            // With no playlist or no cache service nothing is checked, and the task reports no
            // change.
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                String status = Environment.getExternalStorageState();
                // A read-only mount still counts as mounted, because this only checks whether
                // cached files exist.
                boolean mounted = Environment.MEDIA_MOUNTED.equals(status)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(status);
                boolean enabled = CacheSettings.isEnabled();
                AudioItem currentItem = null;
                boolean streamVisible = false;
                // With a playback service, the item it is playing is identified so that its cache
                // status can follow the playback state. Without one, the else branch below only
                // reconciles the keep and downloaded flags.
                if (this.activity.audioService != null) {
                    streamVisible = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service is playing a different playlist, an empty item is compared
                    // instead and streamVisible stays false. This keeps the playing, streaming and
                    // paused marks below off every row of this list.
                    if (streamVisible) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int n = this.activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            boolean isCurrentItem = false;
                            String uri = item.uri;
                            // Items are matched by normalized URIs compared case-insensitively. A
                            // null URI on either side never matches.
                            if (currentItem != null && item.uri != null && currentItem.uri != null) {
                                String itemUri = AudioItem.normalizeUri(item.uri);
                                String currentUri = AudioItem.normalizeUri(currentItem.uri);
                                isCurrentItem = itemUri.equalsIgnoreCase(currentUri);
                            }
                            if (this.activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A kept file that is no longer reachable (storage unmounted or
                                // file gone) loses its keep flag.
                                if (cacheItem.keep) {
                                    if ((!mounted || !this.activity.isCachedFileAvailable(cacheItem.path))) {
                                        this.activity.cacheService.setItemKeep(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (mounted && this.activity.isCachedFileAvailable(cacheItem.path)) {
                                        this.activity.cacheService.setItemKeep(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                // The status comes from the record fetched above, before any
                                // setItemStatus call in this iteration.
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued items start downloading only while caching is enabled,
                                // and only for remote tracks that are not live streams.
                                if (enabled && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLive()) {
                                        this.activity.cacheService.download(item.uri);
                                    }
                                } else if (cacheStatus == CacheItem.CacheStatus.PLAYING
                                        || cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                    if (!streamVisible || !isCurrentItem) {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item is marked STREAMING or PLAYING while it
                            // plays, and PAUSED while paused. Any other service state leaves the
                            // record unchanged.
                            if (streamVisible && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the keep and downloaded flags are
                    // reconciled. The continue statements skip items that need no change, so
                    // changed stays false for them. For example, a kept item whose file still
                    // exists is skipped.
                    int n = this.activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.keep) {
                                    if ((!mounted || !this.activity.isCachedFileAvailable(cacheItem.path))) {
                                        this.activity.cacheService.setItemKeep(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (mounted && this.activity.isCachedFileAvailable(cacheItem.path)) {
                                        this.activity.cacheService.setItemKeep(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a boxed boolean. A cancelled task, or one that changed
            // nothing, leaves the list as it is.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The position of this class's name in the activity_000_classes array, found in onCreate. It
     * stays -1 when no entry matches. The share actions use it to look up this screen's title.
     */
    int classIndex = -1;
    private static boolean initialized = true;
    /**
     * Shared by all instances. isParentReachable asks it whether a parent screen can be navigated
     * to.
     */
    private static AndromoActivity.NavigationHelper helper =
            new AndromoActivity.NavigationHelper();
    private int toolbarColor;
    /**
     * Mirrors the text set on the title view through setTrackTitle. It is saved across recreation
     * and compared with the no-track placeholder to decide whether the title may be overwritten.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created and started each time the cache service connects, and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for the track-info dialog, filled by onPrepareDialog, and read by
     * onSaveInstanceState for its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, saved with the instance state and restored by
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The track-info texts shown by the dialog. showTrackInfo fills them and onSaveInstanceState
     * saves them, so a recreated dialog shows the same content.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose track info is being fetched. It is non-null from the moment the progress
     * dialog is requested until showTrackInfo or a cancel clears it, and it is saved across
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * The running track-info fetch. Kept so the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info fetch failed. isNewError compares against it so the
     * same failing stream is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * Dialog ids passed to showDialog and handled by onCreateDialog and onPrepareDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * True when the playlist comes through the playlist manager (load or expand) rather than
     * straight from resource arrays. It decides whether onStop saves the playlist and whether
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainInstance;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when the menu has not been created yet or has no refresh
     * entry.
     */
    private MenuItem refreshItem;
    /**
     * Records a request for refresh progress made while refreshItem did not exist.
     * onCreateOptionsMenu applies it once the item is there.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh entry. It is true for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is meant to be visible. It is saved across recreation and
     * cleared by the dialog's OK and cancel handlers.
     */
    boolean trackInfoShowing;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheApi cacheApi;
    private SeekBar seekBar;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The pending set-as-sound action and its row. The code is the menu group: 1 ringtone, 2
     * notification, 3 alarm. Both are -1 when nothing is waiting for a permission answer.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Overwritten in onStart from podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused for every message.
     */
    private Toast toast = null;
    /**
     * Both tint colors are replaced by applyTheme, which onCreate calls and onToolbarSwatchReady
     * calls again.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Set when the player connection reports connected and cleared on disconnect or in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind has been requested but may not have connected yet. Together with
     * serviceBound it prevents a second bind in onStart and makes onStop release a bind that is
     * still waiting.
     */
    private boolean bindPending = false;
    /**
     * The feature flags gate both which context-menu entries are offered and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * Visibility the next blink run will apply to the current-time text.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Each run flips the current-time text between visible and invisible. startBlink posts it
     * through the DelayedTask's own handler and delay, and stopBlink resets it.
     */
    private DelayedTask blinkTask = new DelayedTask(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                        blinkOn = !blinkOn;
                    }
                }
            }
    );
    /**
     * Reads the service's position into the seek bar and elapsed-time text, then reposts itself
     * after 1000 ms only while the service reports playing, so the loop ends on its own once
     * playback stops. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater =
            new Runnable() {
                @Override
                public final void run() {
                    if (audioService == null) {
                        return;
                    }
                    SeekBar seekBar = Audio567582.this.seekBar;
                    if (seekBar != null) {
                        int pos = audioService.getPosition();
                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            setCurrentTime(TimeFormatter.format(pos));
                        } else {
                            seekBar.setProgress(pos);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(this, 1000);
                        }
                    }
                }
            };
    private int displayRotation = -1;
    /**
     * Track index requested through the "AutoPlayTrack" intent extra, or -1. It is consumed once,
     * either when the player connects or in refreshAdapter, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the playback service. On connect it syncs the playlist, restarts the pause
     * blink if needed and runs any pending auto-play request.
     */
    private ServiceConnection playerConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName name, IBinder service) {
                    // The binder carries a reference to the service object, which is read once
                    // here and kept in audioService.
                    ServiceBinder binder = (ServiceBinder)service;
                    audioService = (AudioService)binder.serviceReference.get();
                    serviceBound = true;
                    updatePlaybackViews();

                    if (audioService != null && isPlayingCurrent()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }

                    if (playlist != null && audioService != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        // A service with no playlist, or an empty one, simply takes this screen's
                        // playlist and prepares its queue.
                        if (currentPlaylist == null || currentPlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.queueIndex = 0;
                            audioService.prepareQueue(false);
                        } else if (playlist.matches(currentPlaylist)) {
                            playlist = currentPlaylist;
                            audioService.queueIndex = 0;
                            audioService.prepareQueue(false);

                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(currentPlaylist);
                            }
                        }

                        // An explicit track request wins over auto-playing the first track. Both
                        // flags are cleared so the request runs only once.
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayFirst = false;
                        } else if (autoPlayFirst) {
                            playTrack(0);
                            autoPlayFirst = false;
                        }
                    }

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                }

                @Override
                public final void onServiceDisconnected(ComponentName name) {
                    // Only the bound flag is cleared. audioService still refers to the old service
                    // object.
                    serviceBound = false;
                }
            };
    /**
     * Connection to the cache service. On connect it selects the cache file, merges this screen's
     * own cache file into it and starts a CacheSyncTask.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName name, IBinder service) {
                    ServiceBinder binder = (ServiceBinder)service;
                    cacheService = (AudioCacheService)binder.serviceReference.get();
                    cacheBound = true;

                    // The service's active cache is switched to this shared file name. When the
                    // service holds a map under another, non-empty name, that map is registered
                    // and saved under its own name before switching, so its entries are kept. With
                    // no map loaded, the switch happens directly.
                    String prevFileName = "audio_cache.dat";
                    if (prevFileName.length() > 0) {
                        if (cacheService.cacheMap != null) {
                            if (!prevFileName.equals(cacheService.currentFile)) {
                                String currFileName = cacheService.currentFile;
                                if (currFileName != null && currFileName.length() > 0) {
                                    AudioCacheService.registerCacheMap(currFileName, cacheService.cacheMap);
                                    cacheService.saveCache(currFileName);
                                    cacheService.switchCache(prevFileName, false);
                                } else {
                                    cacheService.switchCache(prevFileName, true);
                                }
                            }
                        } else {
                            cacheService.switchCache(prevFileName, false);
                        }
                    }

                    // This screen's own cache file is handed to AudioCacheLoader to be merged into
                    // the active cache and then deleted. This is skipped when the service has
                    // recorded the file as not found, or when it is already the active file.
                    String filename = "Audio567582_cache.dat";
                    if (filename.length() > 0 && !AudioCacheService.wasNotFound(cacheService, filename)) {
                        if (!filename.equals(cacheService.currentFile)) {
                            Intent cacheLoadIntent = new Intent(cacheService, AudioCacheLoader.class);
                            cacheLoadIntent.putExtra("com.torvalin.djhaning.extra.FILENAME", filename);
                            cacheLoadIntent.putExtra("com.torvalin.djhaning.extra.MERGE_AND_DELETE", true);
                            cacheService.startService(cacheLoadIntent);
                        }
                    }
                    // A new sync task is created for each connection, after the cache file has
                    // been chosen, so it reconciles against the right cache.
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.activity = Audio567582.this;
                    cacheSyncTask.execute();
                }

                @Override
                public final void onServiceDisconnected(ComponentName name) {
                    // The flag is cleared, but cacheService keeps its last reference.
                    cacheBound = false;
                    cacheApi = null;
                }
            };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the system write-settings screen opened by requestWriteSettings. If
        // permission was granted there, the pending action continues through requestSetAsSound,
        // which may still ask for storage permission. Otherwise the pending action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestSetAsSound(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Handles the control-bar buttons. Play, pause and stop only act while a service reference
        // exists. Previous and next fall back to moving the local selection.
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the whole playlist to the service, resets its queue position and
                // starts at the playlist's current index (0 when there is no playlist).
                audioService.setPlaylist(playlist);
                audioService.queueIndex = 0;
                Intent intent = new Intent(audioService.getStartAction(), null, this, audioService.getClass());
                int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.torvalin.djhaning.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.torvalin.djhaning.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
            return;
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop are sent as start-service intents carrying the service's own
                // action names, rather than as direct method calls.
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent  = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        } else if (id == R.id.prev) {
            // When the service is playing this playlist, the service moves to the previous track.
            // Otherwise only the local selection moves and the rows redraw. A missing playlist
            // gives a toast.
            if (isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        } else if (id == R.id.next) {
            // The same split as previous: the service advances when it plays this playlist,
            // otherwise the local playlist advances with a MANUAL reason.
            if (isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, and shows a toast naming the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
            return;
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for each new mode.
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    return;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    return;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    return;

                default:
                    break;
            }
            return;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items created in onCreateContextMenu carry the row index as their item id and the action
        // as their group id, so both are recovered here. An item id of -1 belongs to the
        // superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // The sound-setting groups 1 to 3 need permission to write system settings first.
            // Without it, the system settings page is requested and the action resumes in
            // onActivityResult. The group number also serves as the storage-permission request
            // code later.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;

            // The share text is built from the row's title, album, artist, year and URI. When none
            // of these exist, it falls back to "listening to" this screen's title.
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(trackIndex);
                        if (shareItem != null) {
                            String text = buildItemDescription(shareItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ActivityTitles.getTitle(this, classIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // pendingItem is set before showDialog, because onPrepareDialog for the progress
            // dialog reads it to start the fetch.
            case 6: // show track info
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(trackIndex);
                    if (infoItem != null) {
                        pendingItem = infoItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;

            // Download and play: only remote tracks that are not live streams qualify. The cache
            // service is given a PendingIntent that starts playback of this row after the download
            // finishes.
            case 11: // download and play
                if (playlist == null) {
                    break;
                }
                AudioItem listItem = playlist.getItem(trackIndex);
                if (listItem == null || !listItem.isRemote() || listItem.trackType.isLive()) {
                    break;
                }
                int requestCode = RequestCodes.nextRequestCode();
                Playlist currentPlaylist = playlist;
                String message = listItem.title;
                // The play intent carries everything the playback service needs without this
                // screen: row index, playlist id, the manager's preferences name, an optional
                // title, and a second PendingIntent that reloads the saved playlist file.
                Intent playIntent = new Intent("com.torvalin.djhaning.audio.action.PLAY", null,
                        this, AudioService.class);
                playIntent.putExtra("com.torvalin.djhaning.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.torvalin.djhaning.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.torvalin.djhaning.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.torvalin.djhaning.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio567582_PlaylistManager.getPrefsName());
                if (message != null && !message.isEmpty()) {
                    playIntent.putExtra("com.torvalin.djhaning.extra.TITLE", message);
                }
                Intent loadIntent = Audio567582_PlaylistManager.createLoadIntent(this, "Audio567582_playlist.json");
                playIntent.putExtra("com.torvalin.djhaning.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));
                PendingIntent pendingPlayService = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (pendingPlayService != null) {
                    // A connected cache service is called directly. Otherwise a DOWNLOAD intent
                    // with the same URI and autoplay data starts the cache service.
                    if (cacheService != null) {
                        cacheService.startDownload(listItem.uri, false, true, pendingPlayService);
                    } else {
                        Intent downloadIntent =
                                new Intent("com.torvalin.djhaning.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.torvalin.djhaning.extra.FROM_URI", listItem.uri);
                        downloadIntent.putExtra("com.torvalin.djhaning.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.torvalin.djhaning.extra.AUTOPLAY_INTENT", pendingPlayService);
                        startService(downloadIntent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;

            // A plain download without autoplay, again limited to remote tracks that are not live
            // streams.
            case 12: // download cache item
                if (playlist == null) {
                    break;
                }
                AudioItem downloadItem = playlist.getItem(trackIndex);
                if (downloadItem == null || !downloadItem.isRemote() || downloadItem.trackType.isLive()) {
                    break;
                }
                if (cacheService != null) {
                    cacheService.download(downloadItem.uri);
                } else {
                    Intent downloadIntent =
                            new Intent("com.torvalin.djhaning.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.torvalin.djhaning.extra.FROM_URI", downloadItem.uri);
                    downloadIntent.putExtra("com.torvalin.djhaning.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;

            case 13: // cancel download cache item
                // A cancel is sent only for a row whose cache status is QUEUED or DOWNLOADING, to
                // FileDownloader with the URI, the current time and the active cache file name.
                if (playlist == null || cacheService == null) {
                    break;
                }
                AudioItem cancelItem = playlist.getItem(trackIndex);
                if (cancelItem == null) {
                    break;
                }
                String uri = cancelItem.uri;
                if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                    CacheItem.CacheStatus status = cacheService.cacheMap.getStatus(uri);
                    if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                        Intent cancelIntent =
                                new Intent("com.torvalin.djhaning.FileDownloader.action.CANCEL", null,
                                        cacheService.getApplicationContext(), FileDownloader.class);
                        cancelIntent.putExtra("com.torvalin.djhaning.extra.FROM_URI", uri);
                        cancelIntent.putExtra("com.torvalin.djhaning.extra.TIMESTAMP", System.currentTimeMillis());
                        cancelIntent.putExtra("com.torvalin.djhaning.extra.AUDIO_CACHE_FILENAME",
                                cacheService.currentFile);
                        cacheService.startService(cancelIntent);
                    }
                }
                break;

            case 14:
            case 15: // play
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause acts only when the row is the current item of the playlist the service is
            // playing. The service's queue is reset and prepared before the pause action is sent.
            case 16: // pause playback
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean isCurrent = playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentItem(trackIndex);
                if (isCurrent) {
                    audioService.queueIndex = 0;
                    audioService.prepareQueue(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17: // stop playback
                // Stop follows the same rule as pause: only the service's current row of a
                // matching playlist can be stopped from the menu.
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean isCurrentToStop = playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentItem(trackIndex);
                if (isCurrentToStop) {
                    audioService.queueIndex = 0;
                    audioService.prepareQueue(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case 18: // reset to zero
                // Reset to zero seeks the current track to 0 and clears its saved cache progress.
                // Any other row only has its saved progress cleared, which needs the cache
                // service. The rows redraw only when something was reset.
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean isCurrentToReset = playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentItem(trackIndex);
                boolean updateZero = false;
                if (isCurrentToReset) {
                    audioService.queueIndex = 0;
                    audioService.prepareQueue(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        String urlTrack = playlist.getItemUri(trackIndex);
                        cacheService.setItemProgress(urlTrack, 0);
                    }
                    updateZero = true;
                } else {
                    if (cacheService != null) {
                        String urlTrack = playlist.getItemUri(trackIndex);
                        cacheService.setItemProgress(urlTrack, 0);
                        updateZero = true;
                    }
                }
                if (updateZero) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19: // delete from cache
                // The row's cache entry is deleted directly through a connected cache service, or
                // through a DELETE intent when none is connected.
                if (playlist == null) {
                    break;
                }
                AudioItem deleteItem = playlist.getItem(trackIndex);
                if (deleteItem == null) {
                    break;
                }
                if (cacheService == null) {
                    Intent deleteIntent =
                            new Intent("com.torvalin.djhaning.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.torvalin.djhaning.extra.FROM_URI", deleteItem.uri);
                    startService(deleteIntent);
                } else {
                    cacheService.delete(deleteItem.uri);
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Returning true marks the item as handled, so the superclass does not see it.
        return true;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio567582_activity_title);

        // The control bar is inflated from a ViewStub. Passing NO_ID as the inflated id keeps the
        // inflated layout's own root id, which onToolbarSwatchReady later looks up as
        // music_controls.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View playerLayout = stub.inflate();
            if (playerLayout == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often.
        // The other buttons only need their click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The audio_main layout must contain the recycler view, because it is used here and in
        // many later methods without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class in the activity_000_classes array by prefixing each entry with the
        // package name. For example, the entry "Audio567582" in package com.torvalin.djhaning
        // gives "com.torvalin.djhaning.Audio567582", which matches this class.
        if (classIndex == -1) {
            String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String thisClassName = Audio567582.this.getClass().getName();
            String packageName = getPackageName();
            String prefix = packageName + ".";
            for (int i = 0, n = activityClassNames.length; i < n; ++i) {
                String className = prefix + activityClassNames[i];
                if (thisClassName.equals(className)) {
                    classIndex = i;
                    break;
                }
            }
        }

        boolean trackInfoPending = false;
        // Restores the track-info dialog state, the title text and the refresh flags. A restored
        // pendingItem means a track-info fetch was in progress when the activity was destroyed.
        if (savedState != null) {
            trackInfoShowing = savedState.getBoolean(Bundle_ShowingTrackInfo);
            lastBadHtml = savedState.getString(Bundle_LastBad7Html);
            pendingItem = savedState.getParcelable(Bundle_GettingTrackInfo);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedState.getString(Bundle_TrackInfoTitle);
            trackAlbum = savedState.getString(Bundle_TrackInfoAlbum);
            trackArtist = savedState.getString(Bundle_TrackInfoArtist);
            trackYear = savedState.getString(Bundle_TrackInfoYear);
            trackShoutcast = savedState.getString(Bundle_TrackInfoShoutcast);
            trackDescription = savedState.getString(Bundle_TrackInfoDescription);
            trackInfoScrollY = savedState.getInt(Bundle_TrackInfoScrollY, 0);

            statusText = savedState.getString(Bundle_StatusText);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedState.getBoolean(Bundle_StartProgressWhenActionReady);
            refreshNeeded = savedState.getBoolean(Bundle_NeedRefreshAction);
            playlistExpandable = savedState.getBoolean(Bundle_PlaylistIsExpandable);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // build or load the playlist unless the playlist manager is already loading it
        autoPlayFirst = false;
        // While the manager is already loading, the playlist stays null until its broadcast
        // arrives, so no second load is started.
        boolean expanding = Audio567582_PlaylistManager.isLoading(this);
        if (!expanding) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A saved playlist may be up to 24 × 60 × 60 × 1000 = 86,400,000 ms old. A maximum
                // age of 0 is passed instead while the track-info dialog is showing or about to
                // show.
                long staleness = trackInfoShowing || trackInfoPending ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(staleness);
            } else {
                // build the playlist from the track resource arrays
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The id and the mode settings match what expandPlaylist uses for its empty
                // playlist.
                playlistBuilder.id = "Audio567582/playlist_0";
                playlistBuilder.itemSourceType = Playlist.PlaylistBuilder.ItemSourceType.RESOURCES;
                Resources resources = getResources();
                playlistBuilder.setItems(
                        resources.getStringArray(R.array.Audio567582_track_files),
                        resources.getStringArray(R.array.Audio567582_track_titles),
                        resources.getStringArray(R.array.Audio567582_track_descriptions),
                        resources.getStringArray(R.array.Audio567582_track_types)
                );

                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerName = getClass().getName();
                playlist = playlistBuilder.build();
                refreshAdapter();
            }
        } else if (savedState == null) {
            // Only a fresh start recomputes these. A recreated activity keeps the values restored
            // from the bundle above.
            playlistExpandable = Playlist.isExpandable(this);
            refreshNeeded = playlistExpandable;
        }

        // Progress is shown only for an expansion in flight. If the menu does not exist yet,
        // showRefreshProgress defers it through progressPending.
        if (expanding && Audio567582_PlaylistManager.isExpanding(this)) {
            showRefreshProgress();
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);

        // remember the display rotation
        android.view.Display display = ((android.view.WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyTheme take its colors from the toolbar theme attribute.
        applyTheme(-1);
    }

    private static final String getEventName() {
        // Lowercasing "Audio" gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Keys for the track-info dialog state in the saved-instance bundle, written by
     * onSaveInstanceState and read by onCreate.
     */
    private static final String Bundle_ShowingTrackInfo = "ShowingTrackInfo";
    private static final String Bundle_LastBad7Html = "LastBad7Html";
    private static final String Bundle_GettingTrackInfo = "GettingTrackInfo";
    private static final String Bundle_TrackInfoTitle = "TrackInfoTitle";
    private static final String Bundle_TrackInfoAlbum = "TrackInfoAlbum";
    private static final String Bundle_TrackInfoArtist = "TrackInfoArtist";
    private static final String Bundle_TrackInfoYear = "TrackInfoYear";
    private static final String Bundle_TrackInfoShoutcast = "TrackInfoShoutcast";
    private static final String Bundle_TrackInfoDescription = "TrackInfoDescription";
    private static final String Bundle_TrackInfoScrollY = "TrackInfoScrollY";

    /**
     * Keys for the refresh-progress flags, the playlist source flag and the title text in the
     * saved-instance bundle.
     */
    private static final String Bundle_StartProgressWhenActionReady = "StartProgressWhenActionReady";
    private static final String Bundle_NeedRefreshAction = "NeedRefreshAction";
    private static final String Bundle_PlaylistIsExpandable = "PlaylistIsExpandable";
    private static final String Bundle_StatusText = "StatusText";

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        // Builds the row menu. Each entry uses its action number as the group id and the row index
        // as the item id, which onContextItemSelected decodes. No menu is built for an invalid
        // row.
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem listItem = playlist.getItem(position);
        if (listItem != null) {
            contextMenu.setHeaderTitle(listItem.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Setting a ringtone is offered only when hasTelephony reports a phone.
        if (ringtoneEnabled && hasTelephony()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // The playback and cache actions are offered where their handlers in
        // onContextItemSelected act on this row.
        if (listItem != null && listItem.isRemote() && !listItem.trackType.isLive()) {
            contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        // Cancel is offered only while the row's cache status is QUEUED or DOWNLOADING, the same
        // states onContextItemSelected checks.
        if (listItem != null && cacheService != null && cacheService.cacheMap != null) {
            CacheItem.CacheStatus status = cacheService.cacheMap.getStatus(listItem.uri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
        }
        contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
        // Pause, stop and reset appear only for the service's current row of a matching playlist.
        if (audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentItem(position)) {
            contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
            contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
            contextMenu.add(18, position, 0, R.string.audio_context_menu_reset);
        }
        if (listItem != null && cacheService != null && cacheService.isCached(listItem.uri)) {
            contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio567582_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared navigation helper with the "material" style name.
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls an overload in the superclass that also receives the inflater and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout that onCreate used.
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // Cancels any running track-info fetch and drops the pending item. Unbinding and receiver
        // removal already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_single:
                // Repeat-mode changes from the menu need a playlist. Without one, the item falls
                // through to the superclass.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.refresh: // refresh playlist
                // The scroll position is saved first so that refreshAdapter can restore it once
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            case R.id.share: {
                String message = "";
                // While the service has a track, the text is "listening to" the service's title
                // followed by the current item's URI. For example, title "Song" and URI "u" give
                // the listening_to text for "Song", then " u". Otherwise the playlist's current
                // row is described.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem listItem = audioService.getCurrentItem();
                    if (listItem != null && listItem.hasUri()) {
                        String s = message.length() > 0 ? " " : "";
                        message += s + listItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem listItem = playlist.getCurrentItem();
                        message = buildItemDescription(listItem);
                    }
                }
                // When every source is empty, the share falls back to this screen's title.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ActivityTitles.getTitle(this, classIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                processed = true;
                break;
            }

            case R.id.stop:
                // Stop is marked handled even without a service.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;

            default:
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saves the scroll position, the playback state and the current track each time the screen
        // leaves the foreground.
        super.onPause();
        saveListPosition();
        retainInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The track-info dialog is refilled on every showing. Each section (artist, album, year,
        // stream status, description) is shown with its text when non-empty, and its heading,
        // divider and text are hidden otherwise.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Nothing is filled while the dialog is not meant to be showing, or before
                // onCreateDialog has inflated its view.
                if (!trackInfoShowing || trackInfoView == null) {
                    break;
                }

                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = trackTitle;
                    // An empty title is replaced with the "track has no title" text.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }


                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }


                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the new description text
                            // has been laid out. Scrolling earlier could be limited by the old
                            // content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case GETTING_TRACK_INFO_DIALOG: {
                // Preparing the progress dialog starts the fetch for pendingItem. Every path
                // either starts a task whose caller ends in showTrackInfo, or shows the info
                // directly.
                final AudioItem listItem = pendingItem;
                if (listItem != null) {
                    if (listItem.trackType.isLive()) {
                        // A live stream is fetched remotely unless its URI was the last one to
                        // fail. In that case the dialog opens at once with empty metadata.
                        boolean fetch = isNewError(listItem.uri);
                        if (fetch) {
                            pendingItem = listItem;
                            StreamTrackInfoCaller streamCaller = new StreamTrackInfoCaller(listItem);
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(streamCaller);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{listItem.uri});
                            return;
                        }

                        showTrackInfo(listItem, StreamMetadata.empty());
                        return;
                    }

                    pendingItem = listItem;
                    AssetTrackInfoCaller assetCaller = new AssetTrackInfoCaller(listItem);
                    // Asset tracks are read from the app's assets through a file descriptor. For
                    // example, folder "music" and file "a.mp3" give "music/a.mp3". With no folder,
                    // only the file name is used.
                    if (listItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(assetCaller);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = listItem.uri;
                            // A recreated screen prepares this dialog before its playlist is back.
                            String folder = playlist != null ? playlist.folder : null;
                            String encodedAssetPath = folder != null && !"".equals(folder)
                                    ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(encodedAssetPath)});
                            return;
                        } catch (IOException ex) {
                            // If the asset cannot be opened, the task is dropped and the info is
                            // shown without metadata, deferred through the handler.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(listItem, null); // track has no metadata
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Other tracks (not live, not assets) are read from their URI by a stream
                    // task, which reports through the same caller as assets.
                    StreamTrackInfoTask streamTask = new StreamTrackInfoTask(assetCaller);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{listItem.uri});
                    return;
                }
                // Without a pending item there is nothing to fetch. The progress dialog's removal
                // is posted so it runs after this prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
                break;
            }

            default:
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current modes. A SEQUENTIAL shuffle mode
        // checks shuffle_mode_off, any other checks shuffle_mode_on.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                boolean isOn = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;
                int id = isOn ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat defaults to the off entry, and ONE_TRACK and ALL_TRACKS pick their own
                // entries.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to an expandable playlist, the manager's saved status decides the next step:
        // EXPANDED means expand again, SAVED means load the file if it is under 24 hours old. Any
        // other status leaves the playlist as it is.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio567582_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being kept across a configuration change. onPause clears
        // the flag again.
        retainInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // The pending item is stored only when present. The scroll offset is read from the live
        // dialog only while it is showing; otherwise the bundle keeps no new offset.
        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable(Bundle_GettingTrackInfo, pendingItem);
        }
        state.putString(Bundle_LastBad7Html, lastBadHtml);
        state.putBoolean(Bundle_ShowingTrackInfo, trackInfoShowing);

        if (trackInfoShowing && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt(Bundle_TrackInfoScrollY, trackInfoScrollY);
            }
        }
        state.putString(Bundle_TrackInfoTitle, trackTitle);
        state.putString(Bundle_TrackInfoAlbum, trackAlbum);
        state.putString(Bundle_TrackInfoArtist, trackArtist);
        state.putString(Bundle_TrackInfoYear, trackYear);
        state.putString(Bundle_TrackInfoShoutcast, trackShoutcast);
        state.putString(Bundle_TrackInfoDescription, trackDescription);
        state.putBoolean(Bundle_StartProgressWhenActionReady, progressPending);
        state.putBoolean(Bundle_NeedRefreshAction, refreshNeeded);
        state.putBoolean(Bundle_PlaylistIsExpandable, playlistExpandable);
        state.putString(Bundle_StatusText, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the player type preference each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is requested at most once until onStop. A bind from playTrack also sets
        // bindPending, so onStart does not stack a second bind.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.torvalin.djhaning.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.torvalin.djhaning.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.torvalin.djhaning.AudioCache.action.START", null, this, AudioCacheService.class);
            // cacheBound holds bindService's result, so it is true as soon as the bind is
            // accepted, before the connection callback runs.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so every start registers exactly one of each.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torvalin.djhaning.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.torvalin.djhaning.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.torvalin.djhaning.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.torvalin.djhaning.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.torvalin.djhaning.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torvalin.djhaning.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.torvalin.djhaning.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torvalin.djhaning.Audio567582.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.torvalin.djhaning.Audio567582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.torvalin.djhaning.Audio567582.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.torvalin.djhaning.Audio567582.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.torvalin.djhaning.Audio567582.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Brings the controls up to date with whatever service reference the activity currently
        // holds.
        updatePlaybackViews();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written to its file on every stop, unless the manager is
        // already saving it.
        if (playlistExpandable && !Audio567582_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        // The sync task reads the activity's fields, so it is cancelled before the services it
        // uses are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection, or whose service disconnected, is released too.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title and seek bar are dropped so they are looked up again after the next
        // start.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, final int secondaryColor) {
        // A primary color of -1 leaves the control bar background unchanged. The secondary color
        // goes to applyTheme, where -1 again means taking colors from the theme.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private final void applyTheme(final int theme) {
        // The active color is the given color, or the toolbar theme's primary color when -1 is
        // given. The inactive color is the theme's secondary color, derived with the active color
        // as its fallback. If no toolbar theme resolves, both colors keep their previous values.
        if (theme == -1) {
            int attr = R.attr.toolbar_theme;
            int themeResId = ThemeUtils.getThemeRes(this, attr);
            if (themeResId != 0) {
                int primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeResId));
                activeColor = primaryColor;
            }
        } else {
            activeColor = theme;
        }

        inactiveColor = activeColor;
        int attr = R.attr.toolbar_theme;
        int themeResId = ThemeUtils.getThemeRes(this, attr);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeResId), activeColor);
        }

        // Playback buttons and time texts use the active color. The shuffle and repeat indicators
        // start with the inactive color until updateShuffleIcon and updateRepeatIcon tint them by
        // mode.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }

        TextView timeText = findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(activeColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        timeText = findViewById(R.id.time_total);
        if (timeText != null) {
            timeText.setTextColor(activeColor);
        }
    }

    private final void setTrackTitle(String text) {
        // statusText is updated even when the title view is missing, so the saved state and the
        // placeholder checks stay consistent.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private final void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private final void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private final boolean isPlayingCurrent() {
        // True only when both a service and a playlist exist and the service's playlist matches
        // this screen's. Many receivers and controls use it to decide whether service state
        // belongs to this screen.
        return this.audioService != null
            && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private final String getTypeName(int type) {
        // Maps a RingtoneManager type to its display name. Any other type throws
        // IllegalArgumentException.
        int resID = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resID = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resID = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resID = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resID);
    }

    private final void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The local playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist
        // copies that order when the sizes agree, or when it has no items. For example, a 10-entry
        // order is copied to a 10-item service playlist, while a 12-item service playlist shuffles
        // itself.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // reuse the local shuffle order when it fits the service's playlist
                boolean copied = false;
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        // The mode is stored under "PLAYLIST_MODE" with a synchronous commit, so getShuffleMode
        // sees it immediately.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private final void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service, the local playlist and the "REPEAT_MODE" preference. A
        // toast is shown only for a non-empty message.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private final void updateShuffleIcon(Playlist.ShuffleMode newMode) {
        // SHUFFLE keeps the current drawable and tints it with the active color. Every other mode
        // resets the shuffle drawable and tints it with the inactive color.
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int iconResID, color;
            switch (newMode) {
                case SHUFFLE:
                    color = activeColor;
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    iconResID = R.drawable.ic_shuffle_black_24dp;
                    button.setImageDrawable(getResources().getDrawable(iconResID));
                    color = inactiveColor;
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    iconResID = R.drawable.ic_shuffle_black_24dp;
                    button.setImageDrawable(getResources().getDrawable(iconResID));
                    color = inactiveColor;
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private final void updateRepeatIcon(Playlist.RepeatMode newMode) {
        // ONE_TRACK uses the repeat-one drawable. The other modes use the plain repeat drawable.
        // ALL_TRACKS and ONE_TRACK end tinted with the active color, and OFF with the inactive
        // color.
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int repeatIconResourceID, color;
            switch (newMode) {
                case ONE_TRACK:
                    repeatIconResourceID = R.drawable.ic_repeat_one_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(repeatIconResourceID));
                    color = activeColor;
                    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIconResourceID = R.drawable.ic_repeat_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(repeatIconResourceID));
                    color = ThemeUtils.getColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(color);
                    color = activeColor;
                    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    repeatIconResourceID = R.drawable.ic_repeat_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(repeatIconResourceID));
                    color = inactiveColor;
                    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIconResourceID = R.drawable.ic_repeat_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(repeatIconResourceID));
                    color = inactiveColor;
                    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private final boolean canWriteSettings() {
        // Before API level 23 there is no separate write-settings permission, so the check always
        // passes there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private final void requestWriteSettings(final int type, final int index) {
        // Records the pending action before asking. OK opens the system write-settings page for
        // this package with request code 50, which onActivityResult handles. Cancel, any other
        // button or backing out clears the pending action.
        pendingRequestCode = type;
        pendingItemIndex = index;

        String title = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.torvalin.djhaning"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
        showConfirmDialog(title, clickListener, cancelListener);
    }

    private final boolean hasTelephony() {
        // Returns false only when a telephony manager exists and reports no phone type.
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // if tm is null this device does not support telephony (assume NO_PHONE if null)
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private final void requestSetAsSound(final int type, final int index) {
        // Without storage permission the request goes through the system permission prompt,
        // preceded by an explanation dialog when the system says one is due. The type is used as
        // the request code, so onRequestPermissionsResult cases 1 to 3 map back to the three sound
        // types.
        pendingRequestCode = type;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String title = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio567582.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode
                                        );
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        };
                showConfirmDialog(title, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type
                );
            }
        } else {
            // With permission already held, the sound is set at once and the pending action is
            // cleared.
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private final void setAsSound(int selectedIndex, int type) {
        // Checks run in order: storage must be fully mounted, a playlist must exist, the index
        // must be valid, the track must not be a live stream, and a ringtone needs telephony. Only
        // then is SetRingtoneService started with the item, its folder and the sound type.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem listItem = playlist.isValidIndex(selectedIndex)
                    ? playlist.getItem(selectedIndex) : null;
            if (listItem != null) {
                if (listItem.trackType.isLive()) {
                    String title = getString(R.string.unable_to_set_live_stream, getTypeName(type));
                    Toast.makeText(this, title, Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony()) {
                    if (type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.torvalin.djhaning.SetRingtoneService.AUDIO_ITEM", listItem);
                intent.putExtra("com.torvalin.djhaning.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.torvalin.djhaning.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
    }

    private final void playTrack(int playIndex) {
        // The row becomes the playlist's current index even when playback cannot start. Without
        // the adapter's item or a service reference, nothing further happens.
        if (playlist != null) {
            playlist.setCurrentIndex(playIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem listItem =
                adapter != null ? adapter.getItem(playIndex) : null;
        if (listItem != null && audioService != null) {
            // The service receives the whole playlist with a reset and prepared queue, then a
            // start action for the chosen index.
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            audioService.prepareQueue(false);

            Intent intent = new Intent(audioService.getStartAction(), null, this, audioService.getClass());
            intent.putExtra("com.torvalin.djhaning.extra.TRACK_INDEX", playIndex);
            startService(intent);
            // The title view is looked up again on the next update.
            titleView = null;
            // If the service is not bound yet, the same intent is used to bind it. The connection
            // callback then refreshes the views.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackViews();
            }
        }
    }

    private final void updatePlaybackViews() {
        // The seek bar is looked up again on every call, because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With the service playing this playlist, the bar's maximum is the duration, the title
            // is taken from the service only while unset or showing the placeholder, and progress
            // updates are scheduled while playing. A position or duration of -1 shows "0:00".
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int pos = audioService.getPosition();
                    String time;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    pos = audioService.getDuration();
                    setTotalTime(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek the service, and only while it plays this
                                // playlist. The elapsed-time text follows the drag whenever a
                                // service exists.
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingCurrent()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTime(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) { }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) { }
                        }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Otherwise the bar is disabled, times and position are zeroed, the placeholder
                // title is shown and the rows redraw.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private final void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button is visible only when the given state is playing and the service is
        // playing this playlist. In every other case the play button is shown.
        int state = isPlaying && isPlayingCurrent() ? View.VISIBLE : View.GONE;
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (state == View.VISIBLE) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (state == View.VISIBLE) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // schedules the blinking of the current time while playback is paused
    private final void startBlink() {
        if (blinkTask != null) {
            DelayedTask task = blinkTask;
            // The scheduled flag keeps the blink from being posted twice while it is already
            // pending.
            if (!task.scheduled) {
                task.handler.postDelayed(task.runnable, task.delayMillis);
                task.scheduled = true;
            }
        }
    }

    private final void stopBlink() {
        if (blinkTask != null) {
            // Nothing is reset until the time view has been looked up. The text is made visible so
            // it does not stay hidden in the middle of a blink.
            if (currentTimeView != null) {
                blinkTask.reset();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // hands the new playlist to the service, keeping the service's current track selected
    private final void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist, the new playlist is handed over directly. Otherwise the
        // service's current track is carried into the new playlist first.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.refreshState();
                Playlist currentPlaylist = playlist;
                // The screen's playlist counts as matching when it is the service's own object or
                // when every listed field is equal.
                boolean currentMatches = true;
                if (currentPlaylist != servicePlaylist) {
                    if (currentPlaylist != null) {
                        if (!ObjectsUtil.areEqual(servicePlaylist.source, currentPlaylist.source)
                                || !ObjectsUtil.areEqual(servicePlaylist.id, currentPlaylist.id)
                                || !ObjectsUtil.areEqual(servicePlaylist.title, currentPlaylist.title)
                                || !ObjectsUtil.areEqual(servicePlaylist.folder, currentPlaylist.folder)
                                || !ObjectsUtil.areEqual(servicePlaylist.shuffleMode, currentPlaylist.shuffleMode)
                                || !ObjectsUtil.areEqual(servicePlaylist.resumeIndex, currentPlaylist.resumeIndex)
                                || !ObjectsUtil.areEqual(servicePlaylist.repeatMode, currentPlaylist.repeatMode)
                                || !ObjectsUtil.areEqual(servicePlaylist.startIndex, currentPlaylist.startIndex)
                                || !ObjectsUtil.areEqual(servicePlaylist.items, currentPlaylist.items)
                                || !ObjectsUtil.areEqual(servicePlaylist.shuffleOrder, currentPlaylist.shuffleOrder)) {
                            currentMatches = false;
                        }
                    } else {
                        currentMatches = false;
                    }
                }
                if (!currentMatches) {
                    // When they differ, the handover continues only if the service's playlist
                    // matches the new one. Otherwise the service keeps its playlist untouched.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service playlist's current index is used when it still points at the
                    // item the service is playing. Otherwise the new playlist is searched for that
                    // item, first by equals and then by URI ignoring case. For example, a service
                    // item "A.mp3" found as "a.mp3" at position 3 gives index 3.
                    int sourceResumeIndex = servicePlaylist.getCurrentIndex();
                    if (sourceResumeIndex == -1
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(sourceResumeIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        sourceResumeIndex = -1;
                        if (serviceItem != null) {
                            if (newPlaylist.items != null) {
                                for (int j = 0, m = newPlaylist.items.size(); j < m; ++j) {
                                    if (serviceItem.equals(newPlaylist.items.get(j))) {
                                        sourceResumeIndex = j;
                                        break;
                                    }
                                }
                            }
                            if (sourceResumeIndex == -1) {
                                String uri = serviceItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    for (int j = 0, m = newPlaylist.items.size(); j < m; ++j) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(j).uri)) {
                                            sourceResumeIndex = j;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An index that was not found (-1) or is out of range leaves the new
                    // playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(sourceResumeIndex)) {
                        newPlaylist.setCurrentIndex(sourceResumeIndex);
                    }
                }
                // The new playlist takes the service's playback state before being handed over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.queueIndex = 0;
        }
    }

    private final boolean isCachedFileAvailable(String path) {
        // A path is available only when it is non-empty and the cache service maps it to a file
        // that exists on storage.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    private final SharedPreferences getPrefs() {
        // Shared across the app under one name, unlike getPreferences in saveListPosition, which
        // is private to this activity.
        return getSharedPreferences("com.torvalin.djhaning.AudioActivity", Context.MODE_PRIVATE);
    }

    private final Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Absent keys default to SEQUENTIAL and OFF. A stored name that matches no constant
            // makes valueOf throw.
            String shuffle = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffle);
        }
        return shuffleMode;
    }

    private final Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeat = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeat);
        }
        return repeatMode;
    }

    private final Playlist.ShuffleMode getShuffleMode() {
        // The saved mode wins. The playlist, the service and the default are consulted only when
        // no preferences object is available.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private final Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private final void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to read the saved playlist file if it is younger than maxAgeMillis. The
        // outcome arrives through PlaylistManagerReceiver.
        Intent intent =
                new Intent(
                        "com.torvalin.djhaning.Audio567582.PlaylistManager.action.LOAD", null,
                        this, Audio567582_PlaylistManager.class
                );
        intent.putExtra("com.torvalin.djhaning.PlaylistManager.extra.FILENAME", "Audio567582_playlist.json");
        intent.putExtra("com.torvalin.djhaning.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private final void savePlaylistFile() {
        Intent intent =
                new Intent(
                        "com.torvalin.djhaning.Audio567582.PlaylistManager.action.SAVE", null,
                        this, Audio567582_PlaylistManager.class
                );
        intent.putExtra("com.torvalin.djhaning.PlaylistManager.extra.FILENAME", "Audio567582_playlist.json");
        // The intent carries only the file name, so the playlist is handed to the manager through
        // its static setter before the service starts.
        Audio567582_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private final void saveListPosition() {
        if (layoutManager != null) {
            SharedPreferences prefs;
            SharedPreferences.Editor editor;
            // Saves the first fully visible row, or 0 when none is fully visible, together with
            // the playlist's playback state name and current track.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    private final void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the saved top row, or to row 0 when none was saved.
            int topIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }
    }

    private final void expandPlaylist() {
        Intent intent =
                new Intent(
                        "com.torvalin.djhaning.Audio567582.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio567582_PlaylistManager.class
                );
        // The manager starts from an empty playlist with this screen's id and modes, and builds
        // its items from the resource arrays whose ids are passed. The application context is used
        // for the intent. SAVE_AFTER_EXPANDING asks the manager to write the result to the
        // playlist file.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio567582/playlist_0";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerName = getClass().getName();
        Playlist tempPlaylist = playlistBuilder.build();
        Audio567582_PlaylistManager.setCurrentPlaylist(tempPlaylist);
        intent.putExtra("com.torvalin.djhaning.PlaylistManager.extra.FILES_RES_ID", R.array.Audio567582_track_files);
        intent.putExtra("com.torvalin.djhaning.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio567582_track_titles);
        intent.putExtra("com.torvalin.djhaning.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio567582_track_descriptions);
        intent.putExtra("com.torvalin.djhaning.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio567582_track_types);
        intent.putExtra("com.torvalin.djhaning.PlaylistManager.extra.FILENAME", "Audio567582_playlist.json");
        intent.putExtra("com.torvalin.djhaning.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    private final void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once. Later calls only swap in the current playlist, then restore
        // the saved scroll position.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean resume = false;
            // A pending auto-play starts when the service is stopped, or when it is paused on a
            // different playlist. A service that is already playing keeps playing, and the request
            // is still consumed.
            if (autoPlayTrack >= 0) {
                Playlist audioPlaylist = audioService.getPlaylist();
                resume = playlist.matches(audioPlaylist);
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() && !resume) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                Playlist audioPlaylist = audioService.getPlaylist();
                resume = playlist.matches(audioPlaylist);
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !resume) {
                    playTrack(0);
                }
            } else {
                // With nothing requested, autoPlayFirst is left as it is.
                return;
            }
            autoPlayFirst = false;
        }
    }

    private final void showRefreshProgress() {
        // Without the menu item, the request is remembered and onCreateOptionsMenu shows it later.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private final void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    private final void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private final void showToast(String message) {
        // One Toast is created on first use and its text is replaced on each later call.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The track-info view is kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState. OK and cancel both mark the dialog as no longer showing.
            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                Dialog dialog =
                    builder.setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            trackInfoShowing = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            trackInfoShowing = false;
                        }
                    })
                    .create();
                return dialog;
            }

            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, drops the pending item and
                // removes the dialog, so the next request recreates and prepares it anew. Without
                // a running task, the cancel does nothing here.
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                }
                            }
                        }
                );
                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Example: title "Song", album "A", artist "B" and uri "u" give "Song (A, B) u", which is then
     * wrapped in the listening_to text. Without a title only the uri is used. A null item, or one
     * with neither, gives an empty string.
     */
    private String buildItemDescription(AudioItem audioItem) {
        // See the example above for how the description text is put together.
        String description = "";
        if (audioItem != null) { // if we have an audioItem then write some information about the track
            String message = "";
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasInfo = hasAlbum || hasArtist || hasYear;

                message = title;
                if (hasInfo) {
                    message += " (";
                    if (hasAlbum) {
                        message += album;
                        if (hasArtist) {
                            message += ", " + artist;
                            if (hasYear) {
                                message += ", " + year;
                            }
                        } else if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasArtist) {
                        message += artist;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                }
                if (audioItem.hasUri()) {
                    String uri = audioItem.uri;
                    description = message.length() > 0 ? message + " " + uri : uri;
                } else {
                    description = message;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                description = audioItem.uri;
            }
        }
        if (description.length() > 0) {
            description = getString(R.string.listening_to, description);
        }
        return description;
    }

    final void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The fetch state is cleared at once. The dialog work is posted to the handler, because
        // callers may report from inside dialog preparation or from a task callback.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String shoutcast = "";
                    // Metadata that is present and not the empty instance appends its title on
                    // separate lines. For example, item "Radio" and metadata title "Song" give
                    // "Radio", a blank line, then "Song". Artist, album and year are always
                    // cleared.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackTitle = metadata.getTitle().length() > 0 ? item.title + newline + newline + metadata.getTitle() : item.title;
                        // Only a live stream has status figures; a nonzero status is shown as online, zero as offline.
                        shoutcast = !item.trackType.isLive() ? "" : getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackTitle = item.title;
                    }
                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewError(item.uri);
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Request codes 1 to 3 come from requestSetAsSound. A grant sets the pending row as the
        // matching sound type. The pending action is cleared for every request code, granted or
        // not.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private static final boolean isExternalStorageMounted() {
        // Only a fully mounted, writable state counts. Read-only storage fails this check.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private final boolean isNewError(String uri) {
        // True for any non-null URI other than the last one that failed. For example, with
        // lastBadHtml "u1", the URI "u1" gives false, "u2" gives true, and null gives false.
        boolean isNew = uri != null;
        if (isNew) {
            isNew = !uri.equals(lastBadHtml);
        }
        return isNew;
    }

    /**
     * Caller for remote live-stream lookups. Completion shows the fetched metadata, and
     * cancellation only clears the fetch state.
     */
    final class StreamTrackInfoCaller implements TrackInfoTask.Caller {
        final AudioItem audioItem;
        StreamTrackInfoCaller(AudioItem item) {
            audioItem = item;
        }
        @Override
        public final void onComplete(final StreamMetadata metadata) {
            showTrackInfo(audioItem, metadata);
        }
        @Override
        public final void onCancelled() {
            trackInfoTask = null;
            pendingItem = null;
        }

        @Override
        public final void onError(final Exception ex) {
            // Remembering the failing URI makes isNewError skip this stream next time. The dialog
            // still opens, with empty metadata.
            lastBadHtml = audioItem.uri;
            showTrackInfo(audioItem, StreamMetadata.empty());
        }
    }

    /**
     * Caller for asset and other non-live lookups. Unlike the stream caller, an error records no
     * URI and shows the info without metadata.
     */
    final class AssetTrackInfoCaller implements TrackInfoTask.Caller {
        final AudioItem audioItem;
        AssetTrackInfoCaller(AudioItem item) {
            audioItem = item;
        }
        @Override
        public final void onComplete(final StreamMetadata metadata) {
            showTrackInfo(audioItem, metadata);
        }
        @Override
        public final void onCancelled() {
            trackInfoTask = null;
            pendingItem = null;
        }

        @Override
        public final void onError(final Exception ex) {
            showTrackInfo(audioItem, null); // track has no metadata
        }
    }
}

/*
 * Runs one MediaPlayer for the track at the playlist's cursor, turns start intents into play,
 * pause, stop, previous and next, and reports every change as a local broadcast. A PLAY for a
 * playlist the service does not hold is parked in the pending fields while the load PendingIntent
 * runs. It finishes in playPending once handOver posts the loaded playlist to the main thread.
 * playTrack always releases the old player before building a new one, and every listener ignores
 * callbacks from a player other than the current one. State changes go through setState, which
 * mirrors the state into the playlist, broadcasts it and starts the position ticker while playing.
 */
package com.torvalin.djhaning;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays the tracks of a playlist with MediaPlayer. Bound by the player screen through
 * ServiceBinder and driven by start intents (start, play, pause, stop, prev, next); it reports
 * its state through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; Stopped is both the initial state and
     * the state after a failure.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_START = "com.torvalin.djhaning.audio.action.START";
    static final String ACTION_PLAY = "com.torvalin.djhaning.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.torvalin.djhaning.audio.action.PAUSE";
    static final String ACTION_STOP = "com.torvalin.djhaning.audio.action.STOP";
    static final String ACTION_PREV = "com.torvalin.djhaning.audio.action.PREV";
    static final String ACTION_NEXT = "com.torvalin.djhaning.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "com.torvalin.djhaning.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.torvalin.djhaning.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.torvalin.djhaning.extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = "com.torvalin.djhaning.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.torvalin.djhaning.extra.PLAYLIST_LOAD_INTENT";

    static final String BROADCAST_STATE_CHANGED = "com.torvalin.djhaning.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.torvalin.djhaning.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.torvalin.djhaning.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.torvalin.djhaning.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.torvalin.djhaning.broadcast.ERROR";

    static final String EXTRA_STATE = "com.torvalin.djhaning.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.torvalin.djhaning.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.torvalin.djhaning.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.torvalin.djhaning.extra.ERROR_MESSAGE";

    /** The cache file whose map holds the downloaded tracks (the one the activity switches to). */
    static final String CACHE_FILE_NAME = "audio_cache.dat";

    /**
     * Period of the position broadcasts while playing; the first one comes one interval after
     * playing starts.
     */
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    /** The running service, for the playlist hand-over from the playlist manager. */
    private static AudioService instance;

    /**
     * Position in the play order from which the queue starts; callers set it before
     * prepareQueue.
     */
    public int queueIndex;
    /** Playlist indexes in play order, from queueIndex on; START without a track plays its head. */
    private final ArrayList<Integer> queue = new ArrayList<>();

    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    /**
     * Set only in onPrepared and cleared by releasePlayer; getDuration, getPosition and seekTo
     * check it, so the player is never queried before it is prepared.
     */
    private boolean prepared;
    /**
     * A PAUSE that arrives during Preparing is remembered here and applied in onPrepared, since
     * the player has not been started yet.
     */
    private boolean pauseWhenPrepared;
    private boolean streaming;
    private AudioItem currentItem;
    private String title = "";
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * The last EXTRA_PLAYER_TYPE received; onStartCommand falls back to it when an intent has
     * none, and every state broadcast echoes it.
     */
    private int playerType;

    // a PLAY request waiting for its playlist to be loaded
    private String pendingPlaylistId;
    /**
     * -1 means no request is waiting; playPending tests it and stopPlayback clears it.
     */
    private int pendingIndex = -1;
    private String pendingTitle;

    private LocalBroadcastManager broadcastManager;
    private Handler handler;
    /**
     * Reposts itself only while Playing, so a pause or stop ends the loop at the next tick even
     * without removeCallbacks.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                sendPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Main-looper handler: the ticker runs on the same thread as onStartCommand and the
        // handOver post, so the fields are touched from one thread.
        handler = new Handler(Looper.getMainLooper());
        // Published for handOver, which reaches the running service only through this static
        // field.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        handler.removeCallbacks(positionUpdater);
        // Cleared only when no newer instance has already replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder holding this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without an action are ignored; because every path returns START_NOT_STICKY, the
        // system does not recreate the service after killing it.
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        // Read before dispatch, so broadcasts triggered by this action carry the new player type;
        // when the extra is absent, the previous value is kept.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String action = intent.getAction();
        if (ACTION_START.equals(action)) {
            // -1 when the intent has no track index; start treats that as the current track.
            start(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
            // The service stops only once no screen is still bound to it.
            stopSelf();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                // previous moves the cursor itself and returns -1 at the start with repeat off,
                // which isValidIndex rejects, so nothing changes.
                int index = playlist.previous();
                if (playlist.isValidIndex(index)) {
                    playTrack(index, null);
                }
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // advance moves the playlist cursor; playTrack then sets it again to the same
                // index.
                int index = playlist.advance(Playlist.AdvanceReason.MANUAL);
                // -1: already at the end with repeat off, the current track goes on
                if (index != -1) {
                    playTrack(index, null);
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Action names for the bound screen, so it can build start intents for this service.
     */
    public String getStartAction() {
        return ACTION_START;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Hands a playlist loaded by the playlist manager to the service; called on the manager's
     * worker thread.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Same as onPlaylistLoaded, for a playlist the manager expanded. */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Posts to the main looper because the caller is on a worker thread. The instance is read
     * inside the post, so a service destroyed in the meantime is skipped. playPending drops a
     * playlist that no request asked for.
     */
    private static void handOver(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    service.playPending(playlist);
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes over a playlist; a track already playing goes on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The queue was built from the old playlist's order, so it is dropped; start or
        // prepareQueue rebuilds it.
        queue.clear();
    }

    /**
     * Rebuilds the queue: the playlist's play order (its shuffle order while shuffling) from
     * queueIndex on. With reset, the playlist's cursor also moves to the queue's first track.
     */
    void prepareQueue(boolean reset) {
        queue.clear();
        int n = playlist != null ? playlist.size() : 0;
        if (n == 0) {
            return;
        }
        // The shuffle order is used only when it covers every track; an order of another size
        // falls back to sequence. Example: n=4, shuffleOrder [2,0,3,1], queueIndex 1 gives the
        // queue [0,3,1].
        boolean shuffled = playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE
                && playlist.shuffleOrder != null && playlist.shuffleOrder.size() == n;
        // An out-of-range queueIndex, including -1, starts at position 0 rather than producing an
        // empty queue.
        int first = queueIndex >= 0 && queueIndex < n ? queueIndex : 0;
        for (int i = first; i < n; ++i) {
            queue.add(shuffled ? playlist.shuffleOrder.get(i) : i);
        }
        if (reset) {
            // The queue is not empty here, because n > 0 and first < n.
            playlist.setCurrentIndex(queue.get(0));
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTitle() {
        return title;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** True while a track plays or is being prepared to play. */
    public boolean isPlaying() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the current track comes from its remote uri rather than an asset or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    /** True when a track is prepared in the player (playing or paused). */
    public boolean hasTrack() {
        return prepared && currentItem != null;
    }

    /** The duration in milliseconds, -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** The position in milliseconds, -1 when unknown. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Seeking is asynchronous: the new position is sent once the player reports it reached. */
    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    // START: resumes or keeps the track at index when it is the current one, else plays it
    private void start(int index) {
        if (playlist == null) {
            return;
        }
        // -1 from the intent means the playlist's current track.
        if (index < 0) {
            index = playlist.getCurrentIndex();
        }
        // With no current track either, the head of the queue is played, building the queue from
        // queueIndex when it is empty; an empty playlist ends here.
        if (index < 0) {
            if (queue.isEmpty()) {
                prepareQueue(false);
            }
            if (queue.isEmpty()) {
                return;
            }
            index = queue.get(0);
        }
        AudioItem item = playlist.getItem(index);
        // Matched by track, not by index: the same track, already playing, paused or preparing, is
        // not restarted; only the cursor moves. In Preparing, clearing pauseWhenPrepared cancels
        // an earlier PAUSE, so the track plays once prepared.
        if (state != PlaybackState.Stopped && AudioItem.isSameTrack(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                resume();
            } else {
                pauseWhenPrepared = false;
            }
            return;
        }
        playTrack(index, null);
    }

    // PLAY: plays a track of the playlist with the given id, loading that playlist first when
    // the service does not hold it
    private void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String trackTitle = intent.getStringExtra(EXTRA_TITLE);
        // Ids are compared with null-aware equality, so two playlists without ids count as the
        // same.
        if (playlist != null && ObjectsUtil.areEqual(playlistId, playlist.id)) {
            playTrack(index, trackTitle);
            return;
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            // The request is parked until the loaded playlist arrives through handOver; a later
            // PLAY overwrites it, so only the latest request is played.
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingTitle = trackTitle;
            try {
                loadIntent.send();
                return;
            } catch (PendingIntent.CanceledException e) {
                // The send failed, so the pending marker is cleared and the error broadcast
                // follows.
                pendingIndex = -1;
            }
        }
        sendError(getString(R.string.playback_error_no_playlist));
    }

    private void playPending(Playlist loaded) {
        // Drops loads that do not answer the parked request, such as another playlist or a load
        // that arrives after STOP cleared pendingIndex.
        if (pendingIndex < 0 || !ObjectsUtil.areEqual(pendingPlaylistId, loaded.id)) {
            return;
        }
        int index = pendingIndex;
        String trackTitle = pendingTitle;
        // The pending fields are cleared before playing, so a second hand-over of the same
        // playlist plays nothing.
        pendingIndex = -1;
        pendingPlaylistId = null;
        pendingTitle = null;
        setPlaylist(loaded);
        playTrack(index, trackTitle);
    }

    private void playTrack(int index, String trackTitle) {
        // An invalid index or a missing playlist only broadcasts an error and leaves the current
        // player running.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            sendError(getString(R.string.playback_error_no_track));
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Title precedence: the caller's title, then the item's title, then its uri, then empty.
        if (trackTitle != null && trackTitle.length() > 0) {
            title = trackTitle;
        } else if (item.title != null && item.title.length() > 0) {
            title = item.title;
        } else {
            title = item.uri != null ? item.uri : "";
        }
        // Track and text are announced before preparing, so the screen updates even if setting the
        // data source fails.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, title);
        broadcast(textIntent);

        player = new MediaPlayer();
        // All four listeners are this service, and each ignores callbacks from a player other than
        // the current one.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (!item.hasUri()) {
                throw new IOException("no uri");
            }
            setDataSource(player, item);
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        // Preparing is broadcast before prepareAsync, so a PAUSE that arrives meanwhile is
        // recorded in pauseWhenPrepared; onPrepared then starts or pauses.
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    // an asset, else the cached file when the cache holds the track, else the uri (streaming)
    private void setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException {
        if (item.isAsset()) {
            String folder = playlist.folder;
            // With folder "music" and uri "a.mp3" this opens "music/a.mp3"; a null or empty folder
            // opens the uri as it is.
            String name = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
            AssetFileDescriptor fd = getAssets().openFd(name);
            try {
                // Level 24 added setDataSource(AssetFileDescriptor); older levels pass the
                // descriptor with its start offset and length, because an asset is a region of a
                // larger file.
                if (Build.VERSION.SDK_INT >= 24) {
                    mediaPlayer.setDataSource(fd);
                } else {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } finally {
                fd.close();
            }
            streaming = false;
            return;
        }
        String cachedPath = getCachedFile(item.uri);
        if (cachedPath != null) {
            mediaPlayer.setDataSource(cachedPath);
            streaming = false;
        } else {
            mediaPlayer.setDataSource(item.uri);
            // A uri the cache does not hold counts as streaming only when the item is remote.
            streaming = item.isRemote();
        }
    }

    /**
     * Returns the cache path only when the map lists the uri as cached and the file still exists
     * on disk, so a deleted file falls back to the uri; otherwise null.
     */
    private static String getCachedFile(String uri) {
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
        if (map != null && map.isCached(uri)) {
            String path = map.getPath(uri);
            if (path != null && path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        // Playing pauses at once, Preparing defers the pause to onPrepared, and Paused or Stopped
        // are left as they are.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            pauseWhenPrepared = true;
        }
    }

    private void resume() {
        // Called only with a prepared player: from onPrepared, or from start when the state is
        // Paused.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stopPlayback() {
        // Clearing pendingIndex also discards a playlist load still in flight, so its hand-over
        // plays nothing.
        pendingIndex = -1;
        releasePlayer();
        // Nothing is broadcast when the state is already Stopped, so repeated STOPs stay silent.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        // The ticker is removed and every per-track flag reset along with the player, so the next
        // playTrack starts from a clean state.
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        pauseWhenPrepared = false;
        streaming = false;
    }

    // the current track cannot be played
    private void fail() {
        String name = title;
        releasePlayer();
        // Stopped is broadcast even when the state already was Stopped, followed by the error
        // naming the track.
        setState(PlaybackState.Stopped);
        sendError(getString(R.string.playback_error_unable_to_play, name));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A player released while preparing can still report; comparing it with the current player
        // drops such stale callbacks.
        if (mediaPlayer != player) {
            return;
        }
        prepared = true;
        // A PAUSE received while preparing leaves the prepared track in Paused at its start, so a
        // later START resumes it.
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            setState(PlaybackState.Paused);
        } else {
            resume();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        // Under ONE_TRACK, advance with TRACK_ENDED returns the same index, so the track replays
        // through a new player; -1 means the playlist has run out.
        int index = playlist != null ? playlist.advance(Playlist.AdvanceReason.TRACK_ENDED) : -1;
        if (index == -1) {
            // At the end of the playlist the service stops playback and ends itself, as the STOP
            // action does.
            stopPlayback();
            stopSelf();
        } else {
            playTrack(index, null);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        if (mediaPlayer == player) {
            sendPosition();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player) {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        // Mirrors the state into the playlist, then broadcasts it with the player type. Entering
        // Playing restarts the ticker by removing it first, so repeated Playing never runs two
        // loops; other states let the loop end on its own.
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        if (newState == PlaybackState.Playing) {
            handler.removeCallbacks(positionUpdater);
            handler.postDelayed(positionUpdater, POSITION_INTERVAL_MILLIS);
        }
    }

    private void sendPosition() {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // -1 when the player is not prepared.
        intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
        broadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast gets the default category, so a receiver's filter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}

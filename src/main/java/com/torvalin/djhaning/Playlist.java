/*
 * Holds a playlist's tracks, a cursor (resumeIndex) and the shuffle and repeat modes, and moves
 * the cursor through the play order for next and previous. Three nested classes produce playlists:
 * PlaylistBuilder takes track arrays as they are, Builder expands M3U entries over HTTP and can be
 * cancelled from another thread, and Loader saves and reads the playlist as JSON in the app's
 * files. The public constructor copies what a Loader read. Index access goes through isValidIndex,
 * so an out-of-range index yields -1 or null instead of an exception.
 */
package com.torvalin.djhaning;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

/**
 * The tracks of the player screen with the current track, the shuffle order and the play modes.
 */
public class Playlist {

    /**
     * ONE_TRACK only affects tracks that end on their own; ALL_TRACKS makes advance and previous
     * wrap.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * MANUAL moves on even under ONE_TRACK; TRACK_ENDED keeps the track under ONE_TRACK.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum PlaylistSource { AUTOMATIC, FILE }

    public String id;
    public String name;
    public String title;
    public String genre;
    public String description;
    public String comment;
    /** Folder of the asset tracks; null for the assets root. */
    public String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The current track (-1 none); kept in the playlist file. */
    public int resumeIndex = -1;
    /** Where advancing starts when no track is current. */
    public int startIndex = 0;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * Permutation of track indexes giving the shuffled play order; null until shuffle runs or a
     * file supplies one, and used only while its size equals the track count.
     */
    public ArrayList<Integer> shuffleOrder;
    /**
     * AudioService.setState writes it, so it follows the service's state while the service holds
     * this playlist.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /** Whether the track arrays hold a remote playlist; null until read. */
    private static Boolean expandable;

    private Playlist() {
    }

    /**
     * Rebuilds the playlist that the loader read; empty when it read none.
     */
    public Playlist(Playlist.Loader loader, Context context) {
        // A null loader, or one that read nothing, leaves the defaults: no tracks and cursor -1.
        Playlist p = loader != null ? loader.playlist : null;
        if (p == null) {
            return;
        }
        id = p.id;
        name = p.name;
        title = p.title;
        genre = p.genre;
        description = p.description;
        comment = p.comment;
        folder = p.folder;
        source = p.source;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        resumeIndex = p.resumeIndex;
        startIndex = p.startIndex;
        // The lists are shared with the loaded playlist, not copied.
        items = p.items;
        shuffleOrder = p.shuffleOrder;
    }

    /** Same playlist: same source and id. */
    public boolean matches(Playlist other) {
        // Equal ids alone are not enough: a FILE playlist never matches an AUTOMATIC one with the
        // same id, and two null ids match.
        return other != null && source == other.source && Objects.equals(id, other.id);
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        // A stored index beyond the current size, such as 7 after the list shrank to 5 tracks,
        // reads as -1.
        return isValidIndex(resumeIndex) ? resumeIndex : -1;
    }

    public void setCurrentIndex(int index) {
        // An invalid index clears the cursor instead of being stored.
        resumeIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public boolean isCurrentItem(int index) {
        // -1 is excluded, so an absent index never matches an absent current track.
        return index != -1 && index == getCurrentIndex();
    }

    /** A new random order of all tracks. */
    public void shuffle() {
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0, n = size(); i < n; ++i) {
            order.add(i);
        }
        // Collections.shuffle draws on a default random source, so each call gives a new order.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** The play order: the track indexes in sequence, or the shuffle order. */
    private ArrayList<Integer> playOrder() {
        int n = size();
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing or stale order, such as 3 entries for 5 tracks, is rebuilt here, so
            // playOrder can replace shuffleOrder.
            if (shuffleOrder == null || shuffleOrder.size() != n) {
                shuffle();
            }
            return shuffleOrder;
        }
        // The sequential order is built fresh on each call.
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < n; ++i) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track and returns its index; past the end it wraps with ALL_TRACKS and
     * otherwise returns -1, leaving the index unchanged. A track that ended with ONE_TRACK stays.
     */
    public int advance(AdvanceReason reason) {
        int n = size();
        if (n == 0) {
            return -1;
        }
        int current = getCurrentIndex();
        // With no current track, the first of the shuffle order is chosen, or in sequence
        // startIndex (0 when invalid); it is returned even under ONE_TRACK.
        if (current == -1) {
            int first = shuffleMode == ShuffleMode.SHUFFLE ? playOrder().get(0)
                    : (isValidIndex(startIndex) ? startIndex : 0);
            setCurrentIndex(first);
            return first;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return current;
        }
        ArrayList<Integer> order = playOrder();
        // Example: with order [2,0,3,1] and current 3, pos is 3, giving track 1. With current 1,
        // pos is 4 = n, which wraps to track 2 only under ALL_TRACKS and otherwise returns -1.
        int pos = order.indexOf(current) + 1;
        if (pos >= n) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            pos = 0;
        }
        setCurrentIndex(order.get(pos));
        return order.get(pos);
    }

    /**
     * Moves to the previous track and returns its index; before the first it wraps with
     * ALL_TRACKS and otherwise returns -1, leaving the index unchanged.
     */
    public int previous() {
        int n = size();
        if (n == 0) {
            return -1;
        }
        ArrayList<Integer> order = playOrder();
        int current = getCurrentIndex();
        // With no current track, previous goes to the head of the play order. Example: with order
        // [2,0,3,1] and current 2, pos is -1, so -1 is returned unless ALL_TRACKS wraps to track
        // 1.
        int pos = current == -1 ? 0 : order.indexOf(current) - 1;
        if (pos < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            pos = n - 1;
        }
        setCurrentIndex(order.get(pos));
        return order.get(pos);
    }

    /**
     * True when the player's track types array holds a remote playlist (M3U), which the playlist
     * manager expands.
     */
    public static boolean isExpandable(Context context) {
        // The answer is cached in a static field for the whole process until refreshState clears
        // it.
        Boolean result = expandable;
        if (result == null) {
            result = false;
            for (String type : context.getResources().getStringArray(R.array.Audio567582_track_types)) {
                // One entry that parses as PLAYLIST is enough to make the result true.
                if (AudioItem.TrackType.fromString(type) == AudioItem.TrackType.PLAYLIST) {
                    result = true;
                    break;
                }
            }
            expandable = result;
        }
        return result;
    }

    /** Forgets what isExpandable read, so the next call reads the track arrays again. */
    public static void refreshState() {
        expandable = null;
    }

    /**
     * One item per file; a title, description or type array shorter than files yields null for the
     * missing entries.
     */
    private static ArrayList<AudioItem> toItems(String[] files, String[] titles, String[] descriptions,
                                                String[] types) {
        ArrayList<AudioItem> list = new ArrayList<>();
        if (files != null) {
            for (int i = 0; i < files.length; ++i) {
                list.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.TrackType.fromString(at(types, i))));
            }
        }
        return list;
    }

    private static String at(String[] values, int i) {
        return values != null && i < values.length ? values[i] : null;
    }

    /**
     * Builds a playlist straight from the four track arrays (no expanding).
     */
    public static class PlaylistBuilder {
        public enum ItemSourceType { RESOURCES }

        public String id;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        /** Class name of the screen that owns the playlist; becomes its name. */
        public String ownerName;
        /** Items are taken from the arrays of setItems only when this is RESOURCES. */
        public ItemSourceType itemSourceType;
        private String[] files, titles, descriptions, types;

        public PlaylistBuilder(Context context) {
        }

        public void setItems(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        /**
         * Modes left null keep the defaults SEQUENTIAL and OFF, the tracks stay empty unless
         * itemSourceType is RESOURCES, and a SHUFFLE playlist gets its order at once; the cursor
         * starts at -1.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = ownerName;
            playlist.source = source;
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            if (itemSourceType == ItemSourceType.RESOURCES) {
                playlist.items = toItems(files, titles, descriptions, types);
            }
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * The expander: builds the playlist from the track arrays, fetching each remote playlist
     * (M3U) over HTTP and putting the tracks it lists in its place. It can be cancelled from
     * another thread; build() stops at the next step.
     */
    public static class Builder {
        public enum State { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        /**
         * Volatile, so a cancel from one thread is seen by build running on another.
         */
        public volatile State state = State.PENDING;
        public String title, genre, description, comment;
        private final String id, name;
        private final ArrayList<AudioItem> entries = new ArrayList<>();

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Builder addItems(String[] files, String[] titles, String[] descriptions, String[] types) {
            entries.addAll(toItems(files, titles, descriptions, types));
            return this;
        }

        /**
         * Only PENDING or RUNNING can become CANCELLED; FAILED and FINISHED are not changed by
         * cancel.
         */
        public synchronized void cancel() {
            if (state == State.PENDING || state == State.RUNNING) {
                state = State.CANCELLED;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Synchronized with cancel, so a transition and a cancel never interleave; once CANCELLED,
         * no other state replaces it.
         */
        private synchronized boolean moveTo(State next) {
            if (state == State.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /**
         * Returns the expanded playlist, or null when cancelled or a remote playlist could not
         * be read (state FAILED).
         */
        public Playlist build() {
            // A builder cancelled before build returns null at once.
            if (!moveTo(State.RUNNING)) {
                return null;
            }
            ArrayList<AudioItem> list = new ArrayList<>();
            for (AudioItem entry : entries) {
                // Cancel is checked here between entries, and inside fetch between lines.
                if (isCancelled()) {
                    return null;
                }
                if (entry.trackType == AudioItem.TrackType.PLAYLIST) {
                    try {
                        list.addAll(fetch(entry));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        // One unreadable remote playlist fails the whole build, and the tracks
                        // gathered so far are discarded.
                        moveTo(State.FAILED);
                        return null;
                    }
                } else {
                    list.add(entry);
                }
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.genre = genre;
            playlist.description = description;
            playlist.comment = comment;
            playlist.items = list;
            // A cancel after the last entry still yields null. The result keeps the default modes,
            // folder and cursor.
            return moveTo(State.FINISHED) ? playlist : null;
        }

        /** Reads an M3U: "#EXTINF:seconds,title" names the uri on the next line. */
        private ArrayList<AudioItem> fetch(AudioItem entry) throws IOException {
            URL url = new URL(entry.uri);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            ArrayList<AudioItem> list = new ArrayList<>();
            try {
                // Only status 200 is accepted; any other code fails the build.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + entry.uri);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String trackTitle = null;
                String line;
                // A cancel in the middle of a file returns the tracks read so far; build then sees
                // the cancel and returns null.
                while (!isCancelled() && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // Example: "#EXTINF:215,Song A" gives the title "Song A"; a line without a
                        // comma gives no title.
                        trackTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // A relative line such as "songs/b.mp3" resolves against the M3U's own
                        // url.
                        String uri = new URL(url, line).toString();
                        if (trackTitle == null || trackTitle.length() == 0) {
                            // Without a title, the part of the uri after its last slash serves as
                            // the title.
                            trackTitle = uri.substring(uri.lastIndexOf('/') + 1);
                        }
                        // Tracks take the playlist entry's description and are typed FILE.
                        list.add(new AudioItem(uri, trackTitle, entry.description, AudioItem.TrackType.FILE));
                        // The title applies to the next uri only.
                        trackTitle = null;
                    }
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
            return list;
        }
    }

    /**
     * Saves and loads the playlist file (JSON, in the app's files) with the time it was saved.
     * A load can be cancelled from another thread by setting state to CANCELLED.
     */
    public static class Loader {
        public enum State { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        public volatile State state = State.PENDING;
        /** When the file was saved (System.currentTimeMillis). */
        public long savedTime;
        /**
         * The playlist to save, or the one that load produced; null until either happens.
         */
        private Playlist playlist;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void load(Context context, String file) throws IOException {
            // A cancel set before the call skips the load, and the state stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            // A missing file sets FAILED and throws FileNotFoundException rather than yielding an
            // empty playlist.
            if (!context.getFileStreamPath(file).exists()) {
                state = State.FAILED;
                throw new FileNotFoundException(file);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, count);
                }
            } catch (IOException ex) {
                state = State.FAILED;
                throw ex;
            }
            // Cancel checks after reading and after parsing return without touching playlist or
            // savedTime, so a cancelled load keeps the earlier values.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject root = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = fromJson(root.getJSONObject("playlist"));
                if (isCancelled()) {
                    return;
                }
                // savedTime is required; a file without it fails as a bad playlist file.
                savedTime = root.getLong("savedTime");
                playlist = loaded;
                state = State.FINISHED;
            } catch (JSONException ex) {
                state = State.FAILED;
                // JSON problems, including unknown mode or track-type names, become an IOException
                // with the JSONException as its cause.
                throw new IOException("Bad playlist file " + file, ex);
            }
        }

        public void save(Context context, String file) throws IOException {
            state = State.RUNNING;
            // Any failure sets FAILED and surfaces as an IOException, with JSON errors wrapped.
            try {
                if (playlist == null) {
                    throw new IOException("No playlist to save");
                }
                // The same timestamp is written to the file and kept in savedTime.
                long now = System.currentTimeMillis();
                JSONObject root = new JSONObject();
                root.put("savedTime", now);
                root.put("playlist", toJson(playlist));
                // MODE_PRIVATE replaces any earlier file of that name.
                try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                    out.write(root.toString().getBytes(StandardCharsets.UTF_8));
                }
                savedTime = now;
                state = State.FINISHED;
            } catch (JSONException | IOException ex) {
                state = State.FAILED;
                throw ex instanceof IOException ? (IOException) ex : new IOException(ex);
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("title", p.title);
            json.put("genre", p.genre);
            json.put("description", p.description);
            json.put("comment", p.comment);
            json.put("folder", p.folder);
            json.put("source", p.source.name());
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            // The checked cursor is written, so an out-of-range resumeIndex is saved as -1.
            json.put("resumeIndex", p.getCurrentIndex());
            json.put("startIndex", p.startIndex);
            if (p.shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
            }
            JSONArray items = new JSONArray();
            for (int i = 0, n = p.size(); i < n; ++i) {
                AudioItem item = p.items.get(i);
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("album", item.album);
                o.put("artist", item.artist);
                o.put("year", item.year);
                // The enum name is written, and fromJson parses it back with valueOf.
                o.put("trackType", item.trackType.name());
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = text(json, "id");
            p.name = text(json, "name");
            p.title = text(json, "title");
            p.genre = text(json, "genre");
            p.description = text(json, "description");
            p.comment = text(json, "comment");
            p.folder = text(json, "folder");
            try {
                // Mode names must match the enum constants exactly; an unknown name fails the
                // whole load.
                p.source = PlaylistSource.valueOf(json.getString("source"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            } catch (IllegalArgumentException ex) {
                throw new JSONException("Unknown mode: " + ex.getMessage());
            }
            // startIndex and resumeIndex are optional, defaulting to 0 and -1; the mode keys and
            // items are required.
            p.startIndex = json.optInt("startIndex", 0);
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); ++i) {
                JSONObject o = items.getJSONObject(i);
                AudioItem.TrackType type;
                try {
                    type = AudioItem.TrackType.valueOf(o.getString("trackType"));
                } catch (IllegalArgumentException ex) {
                    throw new JSONException("Unknown track type: " + ex.getMessage());
                }
                AudioItem item = new AudioItem(text(o, "uri"), text(o, "title"), text(o, "description"), type);
                item.album = text(o, "album");
                item.artist = text(o, "artist");
                item.year = text(o, "year");
                p.items.add(item);
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                p.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); ++i) {
                    p.shuffleOrder.add(order.getInt(i));
                }
            }
            // The cursor is set after the items, so setCurrentIndex checks it against the loaded
            // size.
            p.setCurrentIndex(json.optInt("resumeIndex", -1));
            return p;
        }

        private static String text(JSONObject json, String key) {
            // A JSON null or an absent key gives null, and a present non-string value comes back
            // as its text.
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}

/*
 * An audio track's address and descriptive text, passed between components as a Parcelable. The
 * form of the uri decides what it points to: no scheme means an app asset, http or https means a
 * remote file. The track type comes from a configuration string. Track identity through
 * isSameTrack is looser than equals: it ignores case, surrounding spaces and trailing slashes, and
 * looks only at the uri.
 */
package com.torvalin.djhaning;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: an asset file, a remote file, a live stream or a remote playlist.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        FILE, LIVE, PLAYLIST;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * Reads a value of the track types array: "live", "m3u"; anything else is a file.
         */
        public static TrackType fromString(String s) {
            if (s != null) {
                String type = s.trim();
                if ("live".equalsIgnoreCase(type)) {
                    return LIVE;
                }
                if ("m3u".equalsIgnoreCase(type)) {
                    return PLAYLIST;
                }
            }
            return FILE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType trackType = TrackType.FILE;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // Never null, so trackType.ordinal() in writeToParcel always has a value.
        this.trackType = trackType != null ? trackType : TrackType.FILE;
    }

    /**
     * The fields must be read in exactly the order writeToParcel writes them.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        // The type travels as its ordinal, so both sides need the same enum order; an ordinal out
        // of range throws.
        trackType = TrackType.values()[in.readInt()];
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeInt(trackType.ordinal());
    }

    public static AudioItem empty() {
        // The uri is "", so hasUri, isRemote and isAsset are all false for this item.
        return new AudioItem("", "", "", TrackType.FILE);
    }

    public boolean hasUri() {
        return uri != null && uri.length() > 0;
    }

    public boolean isRemote() {
        if (!hasUri()) {
            return false;
        }
        String s = uri.trim().toLowerCase();
        return s.startsWith("http://") || s.startsWith("https://");
    }

    /**
     * A uri without a scheme names a file in the app's assets (under the playlist's folder).
     */
    public boolean isAsset() {
        return hasUri() && !uri.trim().matches("^[A-Za-z][A-Za-z0-9+.-]*:.*");
    }

    /**
     * Trimmed, without trailing slashes; "" for null.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String s = uri.trim();
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * True when both items have a uri and the uris name the same track.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        if (a == null || b == null || !a.hasUri() || !b.hasUri()) {
            return false;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Unlike isSameTrack, this compares every field exactly, with case and trailing slashes
        // counting.
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(album, other.album)
                && Objects.equals(artist, other.artist) && Objects.equals(year, other.year)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, album, artist, year, trackType);
    }
}

package com.torvalin.djhaning;

/**
 * Fallback that fills the info fields without remote info: title and description come from item,
 * all other fields are empty.
 */
final class TrackInfoRunnable implements Runnable {
    final Audio567582 audio;
    final AudioItem item;

    TrackInfoRunnable(Audio567582 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio567582.GETTING_TRACK_INFO_DIALOG);

        audio.trackInfoTask = null;
        audio.pendingItem = null;

        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.trackInfoShowing = true;

        audio.showDialog(Audio567582.TRACK_INFO_DIALOG);
    }
}

package com.torvalin.djhaning;

final class TrackInfoResultCallback implements TrackInfoListener {
    final Audio567582 audio;
    final AudioItem item;

    TrackInfoResultCallback(Audio567582 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dismisses the progress dialog first. A null info leaves artist, album and comment as empty strings
        // rather than null.
        audio.removeDialog(Audio567582.GETTING_TRACK_INFO_DIALOG);
        audio.trackInfoTask = null;
        audio.pendingItem = null;

        audio.trackTitle = item.title;
        if( info != null ) {
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
            audio.trackYear = info.comment;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Every track field is assigned before trackInfoShowing is set and before the info dialog is shown.
        audio.trackInfoShowing = true;

        audio.showDialog(Audio567582.TRACK_INFO_DIALOG);
    }
}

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
        // Dismisses dialog 3 first. A null info leaves artist, album and comment as empty strings
        // rather than null.
        audio.removeDialog(3);
        Audio567582.access$5300(audio);

        audio.infoTitle = item.title;
        if( info != null ) {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoComment = info.comment;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoComment = "";
        }
        audio.infoExtra = "";
        audio.infoDescription = item.description;
        Audio567582.access$5100(audio);
        // Every info field is assigned before trackInfoReady is set and before showDialog(2).
        audio.trackInfoReady = true;
        Audio567582.access$5500(audio);

        audio.showDialog(2);
    }
}

package com.torvalin.djhaning;

/**
 * Fallback that fills the info fields without remote info: title and description come from item,
 * all other fields are empty. Here access$5500 runs before the fields are filled.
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
        audio.removeDialog(3);

        Audio567582.access$5300(audio);
        Audio567582.access$5500(audio);

        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoComment = "";
        audio.infoExtra = "";
        audio.infoDescription = item.description;
        Audio567582.access$5100(audio);
        audio.trackInfoReady = true;

        audio.showDialog(2);
    }
}

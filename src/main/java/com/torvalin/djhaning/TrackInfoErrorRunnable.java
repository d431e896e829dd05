/*
 * Dismisses the track info progress dialog on the given Audio567582, then shows a long toast
 * saying track info could not be obtained.
 */
package com.torvalin.djhaning;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio567582 audio;

    TrackInfoErrorRunnable(Audio567582 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio567582.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

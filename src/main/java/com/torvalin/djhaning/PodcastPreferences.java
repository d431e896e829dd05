/*
 * Holds player settings as static methods only; the private constructor keeps the class from ever
 * being instantiated.
 */
package com.torvalin.djhaning;

import android.content.Context;

public final class PodcastPreferences {
    private PodcastPreferences() { }

    /**
     * The player that plays the app's audio: streaming is the only one this app has.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}

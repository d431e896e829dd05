/*
 * Formats a play position given in milliseconds as a clock string, dropping any fraction of a
 * second.
 */
package com.torvalin.djhaning;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() { }

    /**
     * "m:ss" below an hour, "h:mm:ss" from an hour on; a negative time shows as 0:00.
     */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        // For example, 3725000 ms is 3725 s: 1 hour, 62 % 60 = 2 minutes and 5 seconds, which
        // gives 1:02:05.
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}

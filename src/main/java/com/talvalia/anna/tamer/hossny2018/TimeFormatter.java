package com.talvalia.anna.tamer.hossny2018;

import java.util.Locale;

/**
 * Writes a time in a track as the player shows it.
 */
public class TimeFormatter {
    /** "m:ss", or "h:mm:ss" from an hour on, of a time in milliseconds. */
    public static String format(int milliseconds) {
        int seconds = Math.max(milliseconds, 0) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

package com.talvalia.anna.tamer.hossny2018;

/**
 * How this build caches the audio screens' downloadable tracks.
 */
public class CachePreferences {
    /** Whether tracks downloaded to the cache are played from it. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Whether tracks queued for the cache are downloaded without the user asking. */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}

package com.talvalia.anna.tamer.hossny2018;

/**
 * One track in the audio cache: where its file is, whether it has been downloaded, and its state.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public String path = "";
    public int progress;
    public boolean downloaded;
    public CacheState state = CacheState.NONE;

    /** The item that stands for a track the cache does not hold. */
    public static CacheItem empty() {
        return EMPTY;
    }
}

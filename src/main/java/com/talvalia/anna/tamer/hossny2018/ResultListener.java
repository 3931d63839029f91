package com.talvalia.anna.tamer.hossny2018;

/**
 * Told the tags that AssetTrackInfoTask or FileInfoTask read; null when the track could not be read.
 */
public interface ResultListener {
    /**
     * Implementations must expect null, which a failed read passes.
     */
    void onResult(TrackInfo trackInfo);
}

package com.talvalia.anna.tamer.hossny2018;

import android.media.MediaMetadataRetriever;

/**
 * A file's or asset's tags; a tag the track does not have is null.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    /** Reads the tags of the retriever's data source. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}

/*
 * Reads a packaged track's tags off the main thread. doInBackground points a
 * MediaMetadataRetriever at the asset's byte range and builds a TrackInfo from it, and
 * onPostExecute hands that TrackInfo, or null when reading failed, to the listener.
 */
package com.talvalia.anna.tamer.hossny2018;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged track through its AssetFileDescriptor, which it closes.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final ResultListener listener;

    public AssetTrackInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected final TrackInfo doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read; its start offset and length pick the track out of
            // the packed asset file.
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                assets[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected final void onPostExecute(TrackInfo trackInfo) {
        listener.onResult(trackInfo);
    }
}

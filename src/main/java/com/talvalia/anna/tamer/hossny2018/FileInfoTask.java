/*
 * Reads a track's artist, album and year tags in doInBackground, then hands the TrackInfo to the
 * listener in onPostExecute; it is null when the source cannot be read.
 */
package com.talvalia.anna.tamer.hossny2018;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track file, given by its path on the device or its web address.
 */
public class FileInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final ResultListener listener;

    public FileInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected final TrackInfo doInBackground(String... uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri[0].startsWith("http://") || uri[0].startsWith("https://")) {
                retriever.setDataSource(uri[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri[0]);
            }
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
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

package com.talvalia.anna.tamer.hossny2018;

import android.os.Environment;

/**
 * The state of the shared storage, which the local services check.
 */
public class StorageUtils {
    /** Whether the shared storage, where the audio cache keeps its files, is there to be written. */
    public static boolean isStorageWritable() {
        // Only MEDIA_MOUNTED counts; a read-only mount or removed storage gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

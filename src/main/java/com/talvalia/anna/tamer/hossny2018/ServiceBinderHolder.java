package com.talvalia.anna.tamer.hossny2018;

import android.os.Environment;

/**
 * What the local services share.
 */
public class ServiceBinderHolder {
    /** Whether the shared storage, where the audio cache keeps its files, is there to be written. */
    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

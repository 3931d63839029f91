/*
 * Saves a cache map in the background. The map arrives as a parcel extra and is written with
 * AudioCacheMap.writeTo into a private file named by the file-name extra. A SAVED or ERROR
 * broadcast, limited to this app's package, then carries the file name back.
 */
package com.talvalia.anna.tamer.hossny2018;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache it is given under a file name in the app's files, and broadcasts that it is saved.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.talvalia.anna.tamer.hossny2018.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        final Intent result = new Intent(BROADCAST + "SAVED");
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
            cache.writeTo(out);
        } catch (IOException e) {
            result.setAction(BROADCAST + "ERROR");
        }
        result.setPackage(getPackageName());
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(result);
    }
}

package com.talvalia.anna.tamer.hossny2018;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache saved under a file name in the app's files, and broadcasts it to the cache service.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.talvalia.anna.tamer.hossny2018.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final Intent result = new Intent(BROADCAST + "LOADED");
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
            result.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, AudioCacheMap.readFrom(in));
        } catch (FileNotFoundException e) {
            // Nothing has been saved under this name yet: its cache starts empty.
            result.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, new AudioCacheMap());
        } catch (IOException e) {
            result.setAction(BROADCAST + "ERROR");
        }
        result.setPackage(getPackageName());
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(result);
    }
}

/*
 * Tests the ringtone service under Robolectric by starting it with an intent and checking the one
 * broadcast it answers with. A helper registers a receiver for both the success and the error
 * action, starts the service, then drains every looper so its background work and the broadcast
 * delivery finish before anything is asserted. One test copies a bundled asset into a content URI
 * backed by an in-memory stream and checks the inserted media values, the system ringtone setting
 * and the copied bytes. The other passes a missing file and checks the error broadcast and that
 * the setting stays unset.
 */
package com.talvalia.anna.tamer.hossny2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's actions and extra keys; each name is this prefix plus a
     * suffix, such as P + "ERROR".
     */
    static final String P = "com.talvalia.anna.tamer.hossny2018.SetRingtoneService.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setAsRingtone; JUnit makes a new instance per test, so
     * the list starts empty in each test.
     */
    final List<Intent> broadcasts = new ArrayList<>();

    // Starts the service as the screens do and waits for its broadcast, caught as the screens' receiver does
    private Intent setAsRingtone(AudioItem item, String folder) {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", folder);
        intent.putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Flags 0 and start id 1; the service may hand its work to another thread, so nothing is
        // asserted until the loopers below are drained.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Idles every looper Robolectric knows, so work posted to a background handler runs; the
        // main looper is idled last so a broadcast sent during that work reaches the receiver.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one answer is required: a missing broadcast, or both success and error, fails
        // here.
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    @Test
    public void copiedAssetBecomesTheDefaultRingtone() throws Exception {
        // The shadow resolver's first insert into this table is expected to get row 1, so the
        // service's copy is written to the stream registered for this URI.
        Uri sound = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream copied = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(sound, copied);

        Intent result = setAsRingtone(new AudioItem("single.mp3", "Single", "", AudioItem.Source.ASSET), "Audio131241");

        assertEquals(P + "RINGTONE_SET", result.getAction());
        assertEquals(sound.toString(), Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        // The first insert is the media row the service creates for the copied track.
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Ringtones", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("single.mp3", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // Reads the same asset in 8192-byte chunks and requires the copied bytes to match it
        // exactly.
        try (InputStream asset = app.getAssets().open("Audio131241/single.mp3")) {
            ByteArrayOutputStream expected = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = asset.read(buffer)) != -1; ) {
                expected.write(buffer, 0, n);
            }
            assertArrayEquals(expected.toByteArray(), copied.toByteArray());
        }
    }

    @Test
    public void unreadableTrackAnswersErrorAndLeavesTheRingtone() {
        Intent result = setAsRingtone(new AudioItem("/no/such/track.mp3", "Lost", "", AudioItem.Source.FILE), null);

        assertEquals(P + "ERROR", result.getAction());
        assertTrue(result.getStringExtra(P + "REASON").contains("track.mp3"));
        // A fresh Robolectric settings store has no ringtone, so null shows the failed request
        // wrote nothing.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }
}

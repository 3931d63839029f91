/*
 * Serves each request on the IntentService worker thread. open reads the track from assets, a web
 * address or a file. addToMediaStore copies it into the shared Alarms, Notifications or Ringtones
 * folder and registers it. The new content Uri then becomes the system default for the chosen
 * sound type. Any exception along the way sends the ERROR broadcast instead of RINGTONE_SET.
 */
package com.talvalia.anna.tamer.hossny2018;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the shared folder of a sound type, adds it to MediaStore as that kind of sound and makes it
 * the default ringtone, notification or alarm sound. Broadcasts RINGTONE_SET when done, or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.talvalia.anna.tamer.hossny2018.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.talvalia.anna.tamer.hossny2018.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.talvalia.anna.tamer.hossny2018.SetRingtoneService.RINGTONE_TYPE";
    /** The reason an ERROR broadcast gives. */
    static final String EXTRA_REASON = "com.talvalia.anna.tamer.hossny2018.SetRingtoneService.REASON";
    static final String RINGTONE_SET = "com.talvalia.anna.tamer.hossny2018.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.talvalia.anna.tamer.hossny2018.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra, the track becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        // The try closes the source stream. A missing item shows up as a RuntimeException, so it
        // also ends as ERROR, with e.toString() as the reason.
        try (InputStream in = open(item, folder)) {
            Uri sound = addToMediaStore(item, in, type);
            // Writing the default needs permission to change system settings; without it the
            // platform throws a SecurityException, which is reported as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = new Intent(RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            result = new Intent(ERROR).putExtra(EXTRA_REASON, e.toString());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Limiting the package keeps the result broadcast inside this app.
        result.setPackage(getPackageName());
        sendBroadcast(result);
    }

    // Assets are under the playlist's folder; other tracks are a file path or a web address
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Folder "tracks" and uri "a.mp3" open the asset "tracks/a.mp3"; a null or empty
            // folder opens "a.mp3" from the assets root.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        return item.hasUrl() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
    }

    private Uri addToMediaStore(AudioItem item, InputStream in, int type) throws IOException {
        String name = Uri.parse(item.uri).getLastPathSegment();
        // Any type other than alarm or notification lands in the Ringtones folder.
        String directory = (type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // The type comes from the name's extension, so "a.mp3" gives audio/mpeg; an unknown
        // extension leaves the column unset.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // Exactly one of these flags is true for the three sound types, and none is true for any
        // other value.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // From Android 10 on, the row is inserted first with IS_PENDING 1, which hides it from
        // other apps until the bytes are written and the flag is cleared below.
        boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        if (scoped) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        } else {
            // Before scoped storage the file is written to the folder, then added by its path
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // If the folder cannot be made, opening the file below throws, and the request ends as
            // ERROR.
            dir.mkdirs();
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        ContentResolver resolver = getContentResolver();
        Uri sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // insert returns null when the provider refuses the row.
        if (sound == null) {
            throw new IOException("MediaStore did not add " + name);
        }
        if (scoped) {
            copy(in, resolver.openOutputStream(sound));
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(sound, values, null, null);
        }
        return sound;
    }

    /**
     * Closes the output even when a read or write fails; the input stays open for the caller to
     * close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}

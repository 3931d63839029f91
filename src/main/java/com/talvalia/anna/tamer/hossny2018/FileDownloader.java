package com.talvalia.anna.tamer.hossny2018;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads a file over HTTP to a path, one request after another, and broadcasts how each goes.
 * A CANCEL for a URL stops its download while it runs.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.talvalia.anna.tamer.hossny2018.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.talvalia.anna.tamer.hossny2018.FileDownloader.broadcast.";

    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /** Runs on the main thread, so a cancel is marked while the download it stops runs on the worker thread. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The download it was sent for has ended by now.
            cancelled.remove(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
            return;
        }
        final File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        broadcast(intent, "DOWNLOADING", null);
        try {
            if (download(intent, file)) {
                broadcast(intent, "DOWNLOADED", null);
                return;
            }
            broadcast(intent, "CANCELLED", null);
        } catch (IOException e) {
            broadcast(intent, "ERROR", e.getMessage());
        }
        file.delete();
    }

    /** Returns false if the download was cancelled. */
    private boolean download(Intent intent, File file) throws IOException {
        final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setRequestProperty("Accept", intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            final String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.US);
            final ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Unacceptable content type " + type + " at " + fromUri);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    if (cancelled.contains(fromUri)) {
                        return false;
                    }
                    out.write(buffer, 0, count);
                }
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    /** Broadcasts an event of the request, with its extras, to the app's cache service. */
    private void broadcast(Intent request, String event, String errorMessage) {
        final Intent intent = new Intent(BROADCAST + event).putExtras(request);
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        sendBroadcast(intent);
    }
}

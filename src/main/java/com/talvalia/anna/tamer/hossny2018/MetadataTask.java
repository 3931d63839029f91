package com.talvalia.anna.tamer.hossny2018;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's Shoutcast server for its status page (/7.html) and hands back what it says.
 * When that fails the listener is told the error first, then loaded with StreamStatus.empty().
 */
public class MetadataTask extends TrackInfoTask<String, StreamStatus> {
    /** The server answered with a page that is not a status page; the message is the stream's URL. */
    static final int ERROR_NOT_STATUS_PAGE = -1;
    /** The server could not be reached or read; the message is the failure. */
    static final int ERROR_CONNECTION = -2;
    /** The server answered with an error status; the message is the stream's URL. */
    static final int ERROR_HTTP_STATUS = -3;

    /**
     * Both calls come from onPostExecute, on the thread that gets AsyncTask results. When onError
     * is made, it always comes first.
     */
    public interface LoadListener {
        void onLoaded(StreamStatus result);

        void onError(String message, int errorCode);
    }

    private final LoadListener listener;
    private String errorMessage;
    private int errorCode;

    public MetadataTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected final StreamStatus doInBackground(String... streamUrl) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // Shoutcast serves the page to browsers, and the stream itself to anything else
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Both limits are 15 s. A timeout is an IOException and ends as ERROR_CONNECTION.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            // The error stream may be null, and read() then gives "". A non-200 body is read only
            // to be dropped.
            String html = read(code == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream());
            StreamStatus info = (code == HttpURLConnection.HTTP_OK ? StreamStatus.parse(html) : null);
            if (info == null) {
                errorMessage = streamUrl[0];
                // A 200 page that does not parse is ERROR_NOT_STATUS_PAGE; any other code is
                // ERROR_HTTP_STATUS.
                errorCode = (code == HttpURLConnection.HTTP_OK ? ERROR_NOT_STATUS_PAGE : ERROR_HTTP_STATUS);
                return StreamStatus.empty();
            }
            return info;
        } catch (IOException e) {
            errorMessage = e.toString();
            errorCode = ERROR_CONNECTION;
            return StreamStatus.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads to the end, closes the stream and decodes it as UTF-8; null gives "".
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }

    @Override
    protected final void onPostExecute(StreamStatus result) {
        // errorMessage is set only on failure, so a success calls onLoaded alone.
        if (errorMessage != null) {
            listener.onError(errorMessage, errorCode);
        }
        listener.onLoaded(result);
    }
}

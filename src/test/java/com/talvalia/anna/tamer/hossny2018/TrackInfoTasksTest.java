/*
 * Tests two background tasks against their listener interfaces: the test class is itself the
 * listener and stores each callback's argument in fields that the assertions read. A local HTTP
 * server serves a status page at /7.html with the status and body each test sets, while the task
 * is given a URL ending in /stream, so the success case relies on the task requesting /7.html from
 * that host. Each task is awaited with get and then the main looper is idled so its main-thread
 * callbacks run before the checks.
 */
package com.talvalia.anna.tamer.hossny2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest implements ResultListener, MetadataTask.LoadListener {
    HttpServer server;
    /**
     * Volatile because the server's handler thread reads these while the test thread writes them.
     */
    volatile int status;
    volatile String page;
    TrackInfo tags;
    boolean closed;
    StreamStatus loaded;
    String errorMessage;
    int errorCode;

    @Override
    public void onResult(TrackInfo trackInfo) {
        tags = trackInfo;
    }

    @Override
    public void onLoaded(StreamStatus result) {
        loaded = result;
    }

    @Override
    public void onError(String message, int code) {
        errorMessage = message;
        errorCode = code;
    }

    @Before
    public void serveStatusPage() throws Exception {
        // Port 0 lets the system pick a free port; stream() reads it back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void run(AsyncTask<?, ?, ?> task) throws Exception {
        // Blocks until the background work ends, throwing if it takes over ten seconds; the
        // listener callbacks are delivered on the main looper, so it is idled afterwards.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String stream() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private void loadStream() throws Exception {
        // Cleared so each call's result is its own; errorCode is not cleared, but each step below
        // expects a different code (-3, -1, -2), so a stale value still fails.
        loaded = null;
        errorMessage = null;
        run(new MetadataTask(this).execute(stream()));
    }

    @Test
    public void assetTagsComeBackInTrackInfo() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio131241/single.mp3");
        // The descriptor tells whether the task closed it
        AssetFileDescriptor afd = new AssetFileDescriptor(asset.getParcelFileDescriptor(), asset.getStartOffset(), asset.getLength()) {
            @Override
            public void close() {
                closed = true;
            }
        };
        // Built from the same descriptor, offset and length the task receives, so the shadow
        // retriever finds these tags when the task sets that data source.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Anna");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");

        run(new AssetTrackInfoTask(this).execute(afd));

        assertEquals("Anna", tags.artist);
        assertEquals("Mornings", tags.album);
        assertEquals("2018", tags.year);
        assertTrue(closed);
    }

    @Test
    public void statusPageComesBackInStreamStatus() throws Exception {
        status = 200;
        // Comma-separated numbers then the title; the expected title keeps its own comma and
        // "&amp;" decodes to "&", so fields after the sixth are taken as one title.
        page = "<html><body>12,1,40,500,9,128,Anna &amp; Tamer - Song, Part 2</body></html>";

        loadStream();

        assertNull(errorMessage);
        assertEquals(12, loaded.currentListeners);
        assertEquals(1, loaded.status);
        assertEquals(40, loaded.peakListeners);
        assertEquals(500, loaded.maxListeners);
        assertEquals(9, loaded.uniqueListeners);
        assertEquals(128, loaded.bitrate);
        assertEquals("Anna & Tamer - Song, Part 2", loaded.getStreamTitle());
    }

    @Test
    public void badPagesAndNoServerComeBackThroughOnErrorThenEmpty() throws Exception {
        status = 404;
        page = "<html><body>Not found</body></html>";
        loadStream();
        // The message is the stream URL passed to the task, not the page address.
        assertEquals(stream(), errorMessage);
        assertEquals(-3, errorCode);
        // On every failure onLoaded still runs, receiving the one shared empty instance.
        assertSame(StreamStatus.empty(), loaded);

        status = 200;
        page = "<html><body>SHOUTcast Administrator</body></html>";
        loadStream();
        assertEquals(stream(), errorMessage);
        assertEquals(-1, errorCode);
        assertSame(StreamStatus.empty(), loaded);

        // With the server stopped the connection fails, giving code -2.
        server.stop(0);
        loadStream();
        assertEquals(-2, errorCode);
        assertSame(StreamStatus.empty(), loaded);
    }
}

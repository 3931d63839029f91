/*
 * Tests the audio cache service against a small HTTP server on the loopback address, whose handler
 * answers each path with the bytes of the path itself, so a cached file can be checked against the
 * URL it came from. Every test sends intents to one service controller, built on the first intent,
 * then runs by hand the intent services the cache service starts and idles the main looper so that
 * broadcasts and status changes land. The /slow path holds its answer until the test releases it,
 * which keeps a download in flight long enough to cancel it. Assertions read the cache's state and
 * the latest broadcast of each action.
 */
package com.talvalia.anna.tamer.hossny2018;

import static com.talvalia.anna.tamer.hossny2018.AudioCacheService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;
import com.talvalia.anna.tamer.hossny2018.CacheItem.CacheState;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger requests = new AtomicInteger();
    private final CountDownLatch slowRequested = new CountDownLatch(1), slowReleased = new CountDownLatch(1);
    private HttpServer server;
    private volatile String accept;
    private ServiceController<AudioCacheService> acs;
    private int startId;

    /** Serves each path as its own bytes: .html as a web page, /missing* as 404, /slow* once released. */
    @Before
    public void setUp() throws Exception {
        // Makes StorageUtils.isStorageWritable report true, since the services check the shared
        // storage before they touch it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask background work then runs at once on the calling thread; what it posts back
        // still goes through the main looper, which the tests idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port; url reads the real one back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Counts every request, so a test can prove that a second download never reached the
            // server.
            requests.incrementAndGet();
            // Kept for the assertion on what the service asks for; volatile because the handler
            // writes it on the server's thread and the test reads it on its own.
            accept = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            // Signals that the request arrived, then blocks until slowReleased is counted down,
            // leaving the download running on the service's side.
            if (path.startsWith("/slow")) {
                slowRequested.countDown();
                try {
                    slowReleased.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            // For example "/track.mp3" answers with those 10 bytes, which assertDownloaded
            // compares with the saved file.
            byte[] body = path.getBytes();
            // A .html path is labelled as a web page so the service can refuse it as audio.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A /missing path still sends its body, so only the 404 status can make the download
            // fail.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Frees a handler still waiting on the slow path, so its thread is not left blocked after
        // the test.
        slowReleased.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts the cache service (made on its first intent) with one of its intents. */
    private AudioCacheService send(String action, String extra, String value) {
        Intent intent = new Intent(action, null, app, AudioCacheService.class).putExtra(extra, value);
        // Later calls reuse the same service instance with the new intent, so the cache keeps its
        // state across a test's commands; setting acs to null forces a new instance.
        acs = acs == null ? Robolectric.buildService(AudioCacheService.class, intent).create() : acs.withIntent(intent);
        // Each start gets its own id, counting up from 1.
        acs.startCommand(0, ++startId);
        return acs.get();
    }

    /** Sends the intent, then runs the services started, each on its intent passed through a Parcel as Android does. */
    private AudioCacheService command(String action, String extra, String value) throws Exception {
        send(action, extra, value);
        runStartedServices();
        return acs.get();
    }

    private void runStartedServices() throws Exception {
        // Drains the queue of started services; each intent goes through a Parcel so any extra
        // that cannot be parcelled fails here as on a device, then handleIntent runs the intent
        // service on the test thread.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Parcel parcel = Parcel.obtain();
            started.writeToParcel(parcel, 0);
            // Rewinds the parcel so the intent is read from its start.
            parcel.setDataPosition(0);
            Robolectric.buildIntentService(Class.forName(started.getComponent().getClassName())
                    .asSubclass(IntentService.class), Intent.CREATOR.createFromParcel(parcel)).create().handleIntent();
            parcel.recycle();
        }
        // Delivers what the services posted to the main thread, such as status updates and
        // broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last(String action) {
        // Searches from the newest broadcast, so a test that repeats a command checks the answer
        // to the latest one; a missing broadcast fails the test.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        throw new AssertionError("no broadcast " + action);
    }

    /** The track at the path is in the cache, its file holding what the server sent. */
    private void assertDownloaded(AudioCacheService service, String path) throws Exception {
        CacheItem item = service.getItem(url(path));
        assertTrue(item.downloaded);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertEquals(path, new String(Files.readAllBytes(new File(item.path).toPath())));
    }

    @Test
    public void downloadCachesTheTrackOnceThenAnswersAlreadyInCache() throws Exception {
        String url = url("/track.mp3");
        AudioCacheService service = command(ACTION_DOWNLOAD, EXTRA_FROM_URI, url);

        assertDownloaded(service, "/track.mp3");
        // The service asks the server for audio of any kind.
        assertEquals("audio/*", accept);
        assertEquals(service.getFilePath(url), last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));

        command(ACTION_DOWNLOAD, EXTRA_FROM_URI, url);
        assertEquals(service.getFilePath(url), last(BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));
        // Two downloads of the same URL made one request: the second was answered from the cache.
        assertEquals(1, requests.get());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        String url = url("/track.mp3");
        AudioCacheService service = command(ACTION_DOWNLOAD, EXTRA_FROM_URI, url);
        File file = new File(service.getFilePath(url));

        command(ACTION_DELETE, EXTRA_FROM_URI, url);
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        assertEquals(file.getPath(), last(BROADCAST_DELETED).getStringExtra(EXTRA_TO_PATH));

        command(ACTION_DOWNLOAD, EXTRA_FROM_URI, url);
        // Replacing the file with a non-empty directory makes the delete fail, so the error
        // broadcast is sent and the entry stays cached.
        assertTrue(file.delete() && new File(file, "inside").mkdirs());
        command(ACTION_DELETE, EXTRA_FROM_URI, url);
        Intent error = last(BROADCAST_ERROR);
        assertEquals(url, error.getStringExtra(EXTRA_FILE));
        assertEquals("Unable to delete the file " + file + ".", error.getStringExtra(EXTRA_ERROR_MESSAGE));
        assertTrue(service.isCached(url));

        // The service ends (its screen is left) while the file is being deleted
        assertTrue(new File(file, "inside").delete());
        // Collects the delete task's work instead of running it, so the service can be destroyed
        // between starting the delete and the delete running.
        List<Runnable> deleting = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(deleting::add);
        send(ACTION_DELETE, EXTRA_FROM_URI, url);
        acs.destroy();
        deleting.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertEquals(file.getPath(), last(BROADCAST_DELETED).getStringExtra(EXTRA_TO_PATH));
    }

    @Test
    public void htmlAnswerOrHttpErrorEndsInError() throws Exception {
        // One case per failure: a page served as text/html, and an HTTP 404.
        for (String path : new String[] {"/page.html", "/missing.mp3"}) {
            String url = url(path);
            AudioCacheService service = command(ACTION_DOWNLOAD, EXTRA_FROM_URI, url);

            assertEquals(CacheState.ERROR, service.getStatus(url));
            assertFalse(service.isCached(url));
            // A failed download leaves no partial file behind.
            assertFalse(new File(service.getFilePath(url)).exists());
            Intent error = last(BROADCAST_ERROR);
            assertEquals(url, error.getStringExtra(EXTRA_FILE));
            // The message also serves as the assertion's text, so a failure shows what the service
            // reported.
            assertTrue(error.getStringExtra(EXTRA_ERROR_MESSAGE), error.getStringExtra(EXTRA_ERROR_MESSAGE)
                    .contains(path.endsWith(".html") ? "text/html" : "404"));
        }
    }

    /** A name nothing was saved under loads as an empty cache; what is saved under it loads back in a new service. */
    @Test
    public void savedCacheLoadsBackInANewServiceInstance() throws Exception {
        // Loading first gives the service a cache for the download below to join before it is
        // saved.
        command(ACTION_LOAD_CACHE, EXTRA_FILENAME, "test_cache.dat");
        assertEquals("test_cache.dat", last(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        command(ACTION_DOWNLOAD, EXTRA_FROM_URI, url("/track.mp3"));
        command(ACTION_SAVE_CACHE, EXTRA_FILENAME, "test_cache.dat");
        assertEquals("test_cache.dat", last(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
        // Destroying the service and dropping the controller means the next command builds a new
        // instance, whose only source for the track is the saved file.
        acs.destroy();
        acs = null;

        AudioCacheService service = command(ACTION_LOAD_CACHE, EXTRA_FILENAME, "test_cache.dat");
        assertDownloaded(service, "/track.mp3");
    }

    /** The download runs on the downloader's own thread; the cancel reaches it through its start on the main thread. */
    @Test
    public void cancelStopsTheRunningDownloadOnly() throws Exception {
        String url = url("/slow.mp3");
        // Only sent, not run: handleIntent would run the download on the test thread and block on
        // the slow path, so the downloader is built and started by hand below.
        AudioCacheService service = send(ACTION_DOWNLOAD, EXTRA_FROM_URI, url);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waits until the server has the request, so the download is under way before the status
        // is checked.
        slowRequested.await();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheState.DOWNLOADING, service.getStatus(url));

        service.cancelDownload(url);
        // Hands the downloader the cancel intent that cancelDownload started; the download itself
        // is still blocked on the server.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        slowReleased.countDown();
        // The intent service's worker looper, idled so every intent queued on it finishes before
        // the checks.
        Looper worker = ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheState.CANCELLED, service.getStatus(url));
        // The cancelled download leaves no file.
        assertFalse(new File(service.getFilePath(url)).exists());

        // The same URL downloads again after a cancel; slowReleased is already counted down, so
        // the server answers at once.
        send(ACTION_DOWNLOAD, EXTRA_FROM_URI, url);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertDownloaded(service, "/slow.mp3");
    }
}

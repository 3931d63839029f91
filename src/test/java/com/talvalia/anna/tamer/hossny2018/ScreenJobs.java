/*
 * Holds the user-level tests shared by every audio screen. A subclass passes its screen class and
 * a function that reads that screen's playlist manager status, and inherits each @Test. The
 * constructor looks up the screen's title and track arrays by naming convention, and every test
 * then drives the screen through the shared ScreenDriver. On screen the album entry shows as two
 * rows, so row 2 is titles[1], row 3 the live stream titles[2] and row 4 the web file titles[3].
 */
package com.talvalia.anna.tamer.hossny2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.Function;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of an audio screen, as a user runs them from the launcher. Each screen's own test runs them on it.
 * Its tracks are those of its arrays: a packaged album (evening, morning), a single, a live stream and a file on
 * the web.
 */
abstract class ScreenJobs<A extends Activity> {
    /**
     * The app package prefix, which the refresh test joins to the screen name to build the
     * playlist manager's action name.
     */
    static final String P = "com.talvalia.anna.tamer.hossny2018.";
    private final String name;
    /**
     * Reads the persisted playlist status for this screen's own manager, since each screen has its
     * own manager class.
     */
    private final Function<ContextWrapper, PlaylistStatus> managerStatus;
    final ScreenDriver<A> driver;
    private final String[] titles;
    private final String[] descriptions;

    ScreenJobs(Class<A> screenClass, Function<ContextWrapper, PlaylistStatus> managerStatus) {
        name = screenClass.getSimpleName();
        this.managerStatus = managerStatus;
        // Resource names are the screen class's simple name plus a suffix, so a subclass whose
        // screen lacks "<Name>_activity_title" gets id 0 and fails when the launcher entry is
        // looked up.
        driver = new ScreenDriver<A>(screenClass, resource("string", name + "_activity_title"));
        titles = driver.app.getResources().getStringArray(resource("array", name + "_track_titles"));
        descriptions = driver.app.getResources().getStringArray(resource("array", name + "_track_descriptions"));
    }

    private static int resource(String type, String resourceName) {
        Application app = RuntimeEnvironment.getApplication();
        // getIdentifier returns 0 when no resource has that name and type.
        return app.getResources().getIdentifier(resourceName, type, app.getPackageName());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void openingTheScreenShowsItsTracks() {
        driver.open();
        // The album's first array entry shows as two rows, evening and morning, followed by
        // titles[1] to titles[3].
        assertEquals(List.of("evening", "morning", titles[1], titles[2], titles[3]), driver.titles());

        // Left, shown and left again before the player connects: the screen lets go of the player
        driver.screen.pause().stop().restart().stop();
        // An empty list means every bind the screen made has been undone.
        assertEquals(List.of(), shadowOf(driver.app).getBoundServiceConnections());
    }

    @Test
    public void aTapPlaysTheTrackAndThePlayButtonTurnsIntoPause() {
        A activity = driver.open();
        // Row 2 is the single, titles[1], the first row that is not part of the album.
        driver.tap(2);
        AudioService player = driver.player.get();
        assertTrue(player.isPlaying());
        assertEquals(titles[1], player.getCurrentItem().title);
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(titles[1], text(activity.findViewById(R.id.track_title)));
        // "1:00" is the 60000 ms duration that ScreenDriver's media info reports for every file.
        assertEquals("1:00", text(activity.findViewById(R.id.time_total)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        driver.click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // While paused the current time blinks, and INVISIBLE is its state right after the pause.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        // The time blinks while paused, and stops blinking when the screen is left
        driver.close();
        // 500 ms after close, the time is still INVISIBLE, so nothing is toggling it any longer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void nextShuffleAndRepeatChangeWhatPlaysAndAreKeptAcrossARestart() {
        driver.open();
        driver.tap(0);
        // Tapping row 0 plays evening, so next, in the default sequential order, goes to the
        // album's second track.
        driver.click(R.id.next);
        AudioService player = driver.player.get();
        assertEquals("morning", player.getCurrentItem().title);

        // Each click moves the mode one step, and from the default modes one click gives ONE_TRACK
        // and SHUFFLE.
        driver.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        driver.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());

        driver.close();
        A activity = driver.open();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The options menu's check marks are only refreshed by onPrepareOptionsMenu, so the test
        // calls it before reading them after the reopen.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsTheNowPlayingTextOrTheTrack() {
        A activity = driver.open();
        driver.tap(2);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to " + titles[1], share.getStringExtra(Intent.EXTRA_TEXT));

        driver.contextMenu(0, R.string.audio_context_menu_share);
        share = shadowOf(activity).getNextStartedActivity();
        // A track of the album is shared with the album title, titles[0], in parentheses after the
        // track title.
        assertEquals("Listening to evening (" + titles[0] + ")", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        A activity = driver.open();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // peek leaves the intent in the queue, so the following run still hands it to the manager.
        Intent expand = shadowOf(driver.app).peekNextStartedService();
        assertEquals(P + name + ".PlaylistManager.action.EXPAND", expand.getAction());
        driver.run();
        // SAVED shows the refresh expanded the playlist and wrote it again, not just reloaded it.
        assertEquals(PlaylistStatus.SAVED, managerStatus.apply(activity));
        assertEquals(5, driver.rows().size());
    }

    @Test
    public void trackInfoShowsTheTagsOfATrack() throws Exception {
        // Robolectric identifies a file-descriptor data source by this transform, so the asset's
        // start offset is what links the metadata below to the file the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        try (AssetFileDescriptor asset = driver.app.getAssets().openFd(name + "/single.mp3")) {
            DataSource single = DataSource.toDataSource("asset at " + asset.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(single, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tamer Hossny");
            ShadowMediaMetadataRetriever.addMetadata(single, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Singles");
        }
        driver.open();
        driver.contextMenu(2, R.string.audio_context_menu_track_info);

        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(titles[1], text(info.findViewById(R.id.title_text)));
        assertEquals("Tamer Hossny", text(info.findViewById(R.id.artist_text)));
        assertEquals("Singles", text(info.findViewById(R.id.album_text)));
        // No year tag is registered, so the year row is expected to be hidden rather than shown
        // empty.
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        assertEquals(descriptions[1], text(info.findViewById(R.id.description_text)));

        // Turned while the info is read, the screen reads it again before its playlist has loaded
        ShadowPausedAsyncTask.overrideExecutor(stillReading -> { });
        driver.contextMenu(2, R.string.audio_context_menu_track_info);
        // Inline execution is restored before recreating, so the new activity's reading does run
        // to completion during run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        driver.screen.recreate();
        // Android shows the screen's saved wait dialog again, which Robolectric's recreate leaves out
        driver.screen.get().showDialog(3);
        driver.run();
        info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Tamer Hossny", text(info.findViewById(R.id.artist_text)));
    }

    @Test
    public void ringtoneSetsTheTrackAndALiveStreamIsRefused() {
        // Setting a ringtone needs both permissions and mounted external storage.
        shadowOf(driver.app).grantPermissions(android.Manifest.permission.WRITE_SETTINGS,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Uri sound = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        // The content resolver gets an output stream for item 1 of the external audio table, and
        // the ringtone setting is expected to point at that URI.
        shadowOf(driver.app.getContentResolver()).registerOutputStream(sound, new ByteArrayOutputStream());
        A activity = driver.open();

        driver.contextMenu(2, R.string.audio_context_menu_ringtone);
        assertEquals(sound.toString(),
                Settings.System.getString(driver.app.getContentResolver(), Settings.System.RINGTONE));

        // Row 3 is the live stream, which is refused with a toast naming the ringtone use.
        driver.contextMenu(3, R.string.audio_context_menu_ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * The file on the web downloads into the cache from its menu, stays there when the screen is left and opened
     * again, and its menu deletes it. The web here is this machine's server, reached through a proxy setting.
     */
    @Test
    public void downloadKeepsTheTrackInTheCacheUntilItIsDeleted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Binding to port 0 takes any free loopback port, and the handler answers every path with
        // its own request URI as the body.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().toString().getBytes();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        ProxySelector proxies = ProxySelector.getDefault();
        // Every connection now goes through the server as its proxy, so the request URI it sees is
        // the full track URL, and the downloaded file should hold exactly that URL.
        ProxySelector.setDefault(ProxySelector.of(server.getAddress()));
        try {
            // Index 3 of the files array is the web file, which shows on row 4 once the album is
            // split.
            String url = driver.app.getResources().getStringArray(resource("array", name + "_track_files"))[3];
            driver.open();
            driver.contextMenu(4, R.string.audio_context_menu_download);
            // Reopening builds a new cache service, so finding the file again after the reopen
            // shows it was kept on disk and not in the service instance.
            File file = new File(driver.cache.get().getFilePath(url));
            assertEquals(url, new String(Files.readAllBytes(file.toPath())));

            driver.close();
            driver.open();
            driver.contextMenu(4, R.string.audio_context_menu_delete_download);
            assertFalse(file.exists());
        } finally {
            // The default proxy selector and the server are process-wide, so both are put back
            // even when an assertion fails.
            ProxySelector.setDefault(proxies);
            server.stop(0);
        }
    }
}

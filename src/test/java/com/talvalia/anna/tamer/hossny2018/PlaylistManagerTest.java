/*
 * Runs the playlist manager service of one audio screen on EXPAND, SAVE and LOAD intents and
 * checks both the broadcasts it sends and the playlist it leaves as current. A test first sets a
 * current playlist whose tag names the packaged folder. EXPAND then reads the track arrays into
 * tracks and, when asked, saves them to one JSON file, and LOAD reads that file back only if it is
 * younger than the given maximum age. Action, broadcast and extra names are built from the
 * prefixes below, so they must match the manager's constants exactly.
 */
package com.talvalia.anna.tamer.hossny2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names carry the screen name; extra keys do not.
     */
    static final String PREFIX = "com.talvalia.anna.tamer.hossny2018.Audio131241.PlaylistManager.";
    static final String EXTRA = "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.";
    static final String FILE = "Audio131241_playlist.json";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The service is only created, not started, so onHandleIntent runs on the test thread and is
     * finished by the time the broadcasts are read. Broadcasts pile up over the whole test, so the
     * last one is the reply to this intent only if the manager broadcasts at least once.
     */
    private Intent run(Intent intent) {
        Audio131241_PlaylistManager manager = Robolectric.buildService(Audio131241_PlaylistManager.class, intent)
                .create().get();
        manager.onHandleIntent(intent);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private Intent expand() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.tag = "Audio131241/playlist_590947_605300_131241";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The manager expands whatever playlist is current, so the builder's tag, shuffle and
        // repeat settings must be set before EXPAND runs.
        Audio131241_PlaylistManager.setCurrentPlaylist(builder.build());
        return run(new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio131241_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio131241_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio131241_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio131241_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private Intent load(long maxAge) {
        return run(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    @Test
    public void expandTurnsThePackagedFolderIntoTracksAndSavesThem() {
        // With SAVE_AFTER_EXPANDING true there are two replies, EXPANDED and then SAVED, which is
        // why the earlier one sits second from the end.
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", expand().getAction());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 2).getAction());

        Playlist playlist = Audio131241_PlaylistManager.getCurrentPlaylist();
        // Five tracks come from four array entries: the album folder becomes evening and morning
        // (indexes 0 and 1), then the single, the live stream and the web file at 2, 3 and 4.
        assertEquals(5, playlist.size());
        assertEquals("album/evening.mp3", playlist.urlAt(0));
        assertEquals("evening", playlist.itemAt(0).title);
        assertEquals("Album 2018", playlist.itemAt(0).album);
        assertEquals("album/morning.mp3", playlist.urlAt(1));
        assertEquals("single.mp3", playlist.urlAt(2));
        assertTrue(playlist.itemAt(3).source.isLive());
        assertEquals("Audio131241", playlist.folder);
        assertEquals(PlaylistStatus.SAVED, Audio131241_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadWithinTheMaximumAgeBringsBackTheSavedPlaylist() {
        expand();
        Playlist expanded = Audio131241_PlaylistManager.getCurrentPlaylist();
        expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expanded.setCurrentIndex(2);
        Audio131241_PlaylistManager.setCurrentPlaylist(expanded);
        run(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
        Audio131241_PlaylistManager.setCurrentPlaylist(null);

        // A day, 24*60*60*1000 = 86,400,000 ms, is far older than the file written moments before,
        // so the load must succeed.
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", load(24 * 60 * 60 * 1000L).getAction());
        Playlist loaded = Audio131241_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matchesSource(expanded));
        assertEquals(2, loaded.currentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        // The playlist was built with ALL_TRACKS, yet after the round trip the test expects OFF,
        // while the shuffle mode and current index of 2 come back as saved.
        assertEquals(Playlist.RepeatMode.OFF, loaded.repeatMode);
        assertEquals("A single.", loaded.itemAt(2).description);
        assertEquals(PlaylistStatus.FRESH, Audio131241_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadOfAStaleOrMissingFileIsNotLoaded() throws Exception {
        // Nothing has been saved yet, so even with a maximum age of 0 the reply must be NOT_FOUND,
        // not STALE.
        Intent missing = load(0);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        expand();
        // The file is at least 5 ms old after the sleep, more than the 1 ms allowed, so the same
        // load now reports STALE.
        Thread.sleep(5);
        Intent stale = load(1);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
    }
}

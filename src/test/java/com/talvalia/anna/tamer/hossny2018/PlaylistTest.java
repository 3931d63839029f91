/*
 * Checks how Playlist moves through its five tracks under each shuffle and repeat mode. Each test
 * builds a fresh playlist from the packaged track arrays, then drives advance and previous and
 * reads currentIndex. advance takes AUTOMATIC when a track ends by itself and MANUAL when the user
 * skips, and the tests expect the two to differ under ONE_TRACK.
 */
package com.talvalia.anna.tamer.hossny2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    static Playlist playlist(Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode) {
        Application app = RuntimeEnvironment.getApplication();
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.tag = "Audio131241/playlist_590947_605300_131241";
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = repeatMode;
        // The four arrays give five tracks because the album entry becomes two, so valid indexes
        // run from 0 to 4.
        return builder.withTracks(app, R.array.Audio131241_track_files, R.array.Audio131241_track_titles,
                R.array.Audio131241_track_descriptions, R.array.Audio131241_track_types).build();
    }

    @Test
    public void sequentialOrderStopsAtTheEndsUnlessRepeatingAll() {
        Playlist playlist = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        assertEquals(0, playlist.currentIndex());
        // With repeat OFF, previous at index 0 returns false and, like a refused advance, is
        // expected to leave the index where it is.
        assertFalse(playlist.previous());
        for (int i = 1; i < 5; i++) {
            assertTrue(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
            assertEquals(i, playlist.currentIndex());
        }
        assertFalse(playlist.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(4, playlist.currentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS makes the ends wrap both ways: advancing from 4 goes to 0, and previous from
        // 0 goes back to 4.
        assertTrue(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.currentIndex());
        assertTrue(playlist.previous());
        assertEquals(4, playlist.currentIndex());
    }

    @Test
    public void repeatingOneTrackReplaysItWhenItEndsButNotWhenTheUserMovesOn() {
        Playlist playlist = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        playlist.setCurrentIndex(4);
        // AUTOMATIC under ONE_TRACK returns true but stays on 4, replaying the track, while a
        // MANUAL skip from the last track behaves like repeat OFF and is refused.
        assertTrue(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(4, playlist.currentIndex());
        assertFalse(playlist.advance(Playlist.AdvanceMode.MANUAL));
        assertTrue(playlist.previous());
        assertEquals(3, playlist.currentIndex());
    }

    @Test
    public void shuffledOrderPlaysEachTrackOnceFromTheCurrentOneAndPreviousRetracesIt() {
        Playlist playlist = playlist(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(2);
        // Shuffling after picking index 2 must keep 2 as the first track played, so the order
        // starts from the current track rather than from a random one.
        playlist.shuffle();
        int[] played = new int[5];
        played[0] = playlist.currentIndex();
        Set<Integer> seen = new HashSet<Integer>();
        seen.add(played[0]);
        for (int i = 1; i < 5; i++) {
            assertTrue(playlist.advance(Playlist.AdvanceMode.MANUAL));
            played[i] = playlist.currentIndex();
            seen.add(played[i]);
        }
        assertEquals(2, played[0]);
        assertEquals(5, seen.size());
        // After four advances all five tracks have played once, so with repeat OFF there is no
        // next track; previous must then walk back through played[3] to played[0] in the same
        // shuffled order.
        assertFalse(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        for (int i = 3; i >= 0; i--) {
            assertTrue(playlist.previous());
            assertEquals(played[i], playlist.currentIndex());
        }
    }
}

/*
 * Drives the audio service through its intents, with Robolectric's shadow media player standing in
 * for playback. Setup binds to the service to reach its instance, then gives it a sequential,
 * non-repeating playlist from PlaylistTest. Each test sends play, pause, next, previous or stop,
 * advances the main looper's clock, and checks the STATE_CHANGED states broadcast since the
 * previous check, together with the current item and the playlist's index.
 */
package com.talvalia.anna.tamer.hossny2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String P = "com.talvalia.anna.tamer.hossny2018.";
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private int seen;

    @Before
    public void setUp() {
        // Every data source reports a 1000 ms duration and a 10 ms preparation, so idling 20 ms
        // finishes a prepare and 1100 ms runs past a track's end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
        Intent bind = new Intent(P + "audio.action.START");
        controller = Robolectric.buildService(AudioService.class, bind).create();
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>) controller.get().onBind(bind);
        // The binder holds the service only weakly; the controller keeps it alive.
        service = binder.serviceRef.get();
        playlist = PlaylistTest.playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setAutoPlay(false);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), AudioService.class);
        // A negative index sends no track extra, for commands that take none.
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // 20 ms covers the 10 ms preparation, so a play command has reached Playing when send
        // returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The STATE_CHANGED states broadcast since the last call. */
    private List<String> states() {
        List<String> states = new ArrayList<String>();
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Reads only the broadcasts after seen, then moves seen to the end, so each call returns
        // what is new; for example 5 broadcasts seen and 8 sent gives the STATE_CHANGED ones among
        // the last 3.
        for (Intent intent : broadcasts.subList(seen, broadcasts.size())) {
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        seen = broadcasts.size();
        return states;
    }

    @Test
    public void playsPausesResumesMovesAndStops() {
        send(service.getPlayAction(), 1);
        assertEquals(List.of("Preparing", "Playing"), states());
        assertTrue(service.getCurrentItem().isSameTrack(playlist.itemAt(1)));
        // The newest broadcast, the Playing one, carries the current item.
        Intent last = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(seen - 1);
        assertTrue(playlist.itemAt(1).isSameTrack((AudioItem) last.getParcelableExtra(P + "extra.CURRENT_ITEM")));

        send(service.getPauseAction(), -1);
        assertEquals(List.of("Paused"), states());
        // Resuming after a pause goes straight to Playing, with no new Preparing.
        send(service.getPlayAction(), 1);
        assertEquals(List.of("Playing"), states());

        send(service.getNextAction(), -1);
        assertEquals("single.mp3", service.getCurrentItem().uri);
        send(service.getPrevAction(), -1);
        send(service.getPrevAction(), -1);
        assertEquals("album/evening.mp3", service.getCurrentItem().uri);
        // Each of the three moves prepares its track again, hence three Preparing and Playing
        // pairs.
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing"), states());

        send(service.getStopAction(), -1);
        assertEquals(List.of("Stopped"), states());
        assertTrue(service.isStopped());
    }

    @Test
    public void completionAdvancesStopsAtTheEndOrReplaysWithRepeatOne() {
        send(service.getPlayAction(), 3);
        states();
        // Runs past the 1000 ms end of track 3, so completion moves to index 4 and prepares it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(4, playlist.currentIndex());
        assertEquals(List.of("Preparing", "Playing"), states());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // The next completion ends in Stopped, since repeat is off and no track follows.
        assertEquals(List.of("Stopped"), states());

        // With repeat one, completing track 1 prepares the same track again and the index stays at
        // 1.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        states();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(1, playlist.currentIndex());
    }

    @Test
    public void anUnplayableTrackEndsInTheErrorBroadcast() {
        // Setting the data source for the track at index 3 then throws, so the play fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.urlAt(3)), new IOException("no stream"));
        send(service.getPlayAction(), 3);
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The error broadcast is the last one sent.
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(P + "broadcast.ERROR", error.getAction());
        assertEquals("Unable to play Live radio", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }
}

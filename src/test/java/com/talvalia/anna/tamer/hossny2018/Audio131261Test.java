package com.talvalia.anna.tamer.hossny2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio131261 as a user drives it from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio131261Test {
    private final ScreenDriver<Audio131261> driver = new ScreenDriver<>(Audio131261.class,
            R.string.Audio131261_activity_title);

    /** The time's visibility; then lets half a second pass. */
    private int time() {
        int visibility = driver.screen.get().findViewById(R.id.time_current).getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return visibility;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void openingTheScreenShowsItsTracks() {
        driver.open();
        assertEquals(List.of("evening", "morning", "New song", "Radio live"), driver.titles());
    }

    @Test
    public void aTapPlaysTheTrackAndPlayTurnsIntoPauseWhichBlinksTheTime() {
        Audio131261 activity = driver.open();
        driver.tap(2);
        AudioService player = driver.player.get();
        assertTrue(player.isPlaying());
        assertEquals("New song", player.getCurrentItem().title);
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("New song", text(activity.findViewById(R.id.track_title)));
        assertEquals("1:00", text(activity.findViewById(R.id.time_total)));
        assertEquals(List.of(View.VISIBLE, View.VISIBLE, View.VISIBLE), List.of(time(), time(), time()));

        driver.click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(List.of(View.INVISIBLE, View.VISIBLE, View.INVISIBLE), List.of(time(), time(), time()));
    }

    @Test
    public void nextShuffleAndRepeatChangeWhatPlaysAndAreKeptAcrossARestart() {
        driver.open();
        driver.tap(0);
        driver.click(R.id.next);
        AudioService player = driver.player.get();
        assertEquals("morning", player.getCurrentItem().title);

        driver.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        driver.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());

        driver.screen.pause().stop().destroy();
        Audio131261 activity = driver.open();
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        Audio131261 activity = driver.open();
        driver.tap(2);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to New song", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        Audio131261 activity = driver.open();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        Intent expand = shadowOf(driver.app).peekNextStartedService();
        assertEquals("com.talvalia.anna.tamer.hossny2018.Audio131261.PlaylistManager.action.EXPAND", expand.getAction());
        driver.run();
        assertEquals(PlaylistStatus.SAVED, Audio131261_PlaylistManager.getStatus(activity));
        assertEquals(4, driver.rows().size());
    }

    @Test
    public void trackInfoShowsTheTagsOfATrack() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        try (AssetFileDescriptor asset = driver.app.getAssets().openFd("Audio131261/single.mp3")) {
            DataSource single = DataSource.toDataSource("asset at " + asset.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(single, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tamer Hossny");
            ShadowMediaMetadataRetriever.addMetadata(single, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        }
        driver.open();
        driver.contextMenu(2, R.string.audio_context_menu_track_info);

        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("New song", text(info.findViewById(R.id.title_text)));
        assertEquals("Tamer Hossny", text(info.findViewById(R.id.artist_text)));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("2018", text(info.findViewById(R.id.year_text)));
        assertEquals("The new song.", text(info.findViewById(R.id.description_text)));
    }

    @Test
    public void ringtoneSetsTheTrackAndALiveStreamIsRefused() {
        shadowOf(driver.app).grantPermissions(android.Manifest.permission.WRITE_SETTINGS,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Uri sound = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        shadowOf(driver.app.getContentResolver()).registerOutputStream(sound, new ByteArrayOutputStream());
        Audio131261 activity = driver.open();

        driver.contextMenu(2, R.string.audio_context_menu_ringtone);
        assertEquals(sound.toString(),
                Settings.System.getString(driver.app.getContentResolver(), Settings.System.RINGTONE));

        driver.contextMenu(3, R.string.audio_context_menu_ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
    }
}

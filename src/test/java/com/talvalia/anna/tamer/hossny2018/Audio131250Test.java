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
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio131250 as a user drives it from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio131250Test {
    static final String P = "com.talvalia.anna.tamer.hossny2018.";
    private final ScreenDriver<Audio131250> driver = new ScreenDriver<Audio131250>(Audio131250.class,
            R.string.Audio131250_activity_title);

    @Test
    public void openingTheScreenShowsItsTracks() {
        driver.open();
        assertEquals(List.of("evening", "morning", "New single", "Radio live"), driver.titles());
    }

    @Test
    public void aTapPlaysTheTrackAndThePlayButtonTurnsIntoPause() {
        Audio131250 activity = driver.open();
        driver.tap(2);
        AudioService player = driver.player.get();
        assertTrue(player.isPlaying());
        assertEquals("New single", player.getCurrentItem().title);
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("New single", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("1:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());

        driver.click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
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
        Audio131250 activity = driver.open();
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        Audio131250 activity = driver.open();
        driver.tap(2);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to New single", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        Audio131250 activity = driver.open();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        Intent expand = shadowOf(driver.app).peekNextStartedService();
        assertEquals(P + "Audio131250.PlaylistManager.action.EXPAND", expand.getAction());
        driver.run();
        assertEquals(PlaylistStatus.SAVED, Audio131250_PlaylistManager.getStatus(activity));
        assertEquals(4, driver.rows().size());
    }

    @Test
    public void trackInfoShowsTheTagsOfATrack() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        try (AssetFileDescriptor asset = driver.app.getAssets().openFd("Audio131250/single.mp3")) {
            DataSource single = DataSource.toDataSource("asset at " + asset.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(single, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tamer Hossny");
            ShadowMediaMetadataRetriever.addMetadata(single, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Singles");
        }
        driver.open();
        driver.contextMenu(2, R.string.audio_context_menu_track_info);

        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("New single", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tamer Hossny", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Singles", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        assertEquals("The new single.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void ringtoneSetsTheTrackAndALiveStreamIsRefused() {
        shadowOf(driver.app).grantPermissions(android.Manifest.permission.WRITE_SETTINGS,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Uri sound = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        shadowOf(driver.app.getContentResolver()).registerOutputStream(sound, new ByteArrayOutputStream());
        Audio131250 activity = driver.open();

        driver.contextMenu(2, R.string.audio_context_menu_ringtone);
        assertEquals(sound.toString(),
                Settings.System.getString(driver.app.getContentResolver(), Settings.System.RINGTONE));

        driver.contextMenu(3, R.string.audio_context_menu_ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
    }
}

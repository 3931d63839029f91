package com.talvalia.anna.tamer.hossny2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio131241 as a user drives it from the launcher; the services it starts are run as Android would. */
@RunWith(RobolectricTestRunner.class)
public class Audio131241Test {
    static final String P = "com.talvalia.anna.tamer.hossny2018.";
    private Application app;
    private ServiceController<AudioService> player;
    private ActivityController<Audio131241> screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        player = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), player.get().onBind(null));
    }

    /** Opens the screen from the launcher, as the user does. */
    private Audio131241 open() {
        Intent intent = LauncherTest.open(LauncherTest.launch(), R.string.Audio131241_activity_title);
        assertEquals(Audio131241.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(Audio131241.class, intent).setup();
        run();
        return screen.get();
    }

    /** Lets the app run: delivers what is posted and broadcast, and runs the services it starts. */
    void run() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                return;
            }
            String service = started.getComponent().getClassName();
            if (service.equals(AudioService.class.getName())) {
                player.withIntent(started).startCommand(0, 0);
            } else if (service.equals(Audio131241_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio131241_PlaylistManager.class, started).create().get()
                        .onHandleIntent(started);
            } else if (service.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class, started).create().get().onHandleIntent(started);
            }
        }
    }

    private List<TextView> rows(Audio131241 activity) {
        ViewGroup rows = (ViewGroup) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0);
        List<TextView> list = new ArrayList<TextView>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            list.add((TextView) rows.getChildAt(i));
        }
        return list;
    }

    private void click(Audio131241 activity, int id) {
        activity.findViewById(id).performClick();
        run();
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void contextMenu(Audio131241 activity, int row, int titleRes) {
        rows(activity).get(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        String title = activity.getString(titleRes);
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (title.equals(String.valueOf(menu.getListView().getAdapter().getItem(i)))) {
                shadowOf(menu).clickOnItem(i);
                run();
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    @Test
    public void openingTheScreenShowsItsTracks() {
        Audio131241 activity = open();
        List<String> titles = new ArrayList<String>();
        for (TextView row : rows(activity)) {
            titles.add(row.getText().toString());
        }
        assertEquals(List.of("evening", "morning", "Single", "Live radio"), titles);
    }

    @Test
    public void aTapPlaysTheTrackAndThePlayButtonTurnsIntoPause() {
        Audio131241 activity = open();
        rows(activity).get(2).performClick();
        run();
        assertTrue(player.get().isPlaying());
        assertEquals("Single", player.get().getCurrentItem().title);
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("Single", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("1:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());

        click(activity, R.id.pause);
        assertTrue(player.get().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void nextShuffleAndRepeatChangeWhatPlaysAndAreKeptAcrossARestart() {
        Audio131241 activity = open();
        rows(activity).get(0).performClick();
        run();
        click(activity, R.id.next);
        assertEquals("morning", player.get().getCurrentItem().title);

        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());
        click(activity, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());

        screen.pause().stop().destroy();
        activity = open();
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        Audio131241 activity = open();
        rows(activity).get(2).performClick();
        run();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Single", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        Audio131241 activity = open();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals(P + "Audio131241.PlaylistManager.action.EXPAND", expand.getAction());
        run();
        assertEquals(PlaylistStatus.SAVED, Audio131241_PlaylistManager.readStatus(activity));
        assertEquals(4, rows(activity).size());
    }

    @Test
    public void trackInfoShowsTheTagsOfATrack() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        try (AssetFileDescriptor asset = app.getAssets().openFd("Audio131241/single.mp3")) {
            DataSource single = DataSource.toDataSource("asset at " + asset.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(single, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tamer Hossny");
            ShadowMediaMetadataRetriever.addMetadata(single, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Singles");
        }
        Audio131241 activity = open();
        contextMenu(activity, 2, R.string.audio_context_menu_track_info);

        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Single", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tamer Hossny", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Singles", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        assertEquals("A single.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void ringtoneSetsTheTrackAndALiveStreamIsRefused() {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_SETTINGS,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Uri sound = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        shadowOf(app.getContentResolver()).registerOutputStream(sound, new ByteArrayOutputStream());
        Audio131241 activity = open();

        contextMenu(activity, 2, R.string.audio_context_menu_ringtone);
        assertEquals(sound.toString(), Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));

        contextMenu(activity, 3, R.string.audio_context_menu_ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
    }
}

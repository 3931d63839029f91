/*
 * Shows a list of audio tracks with a playback control bar, and drives playback through a bound
 * AudioService and track downloads through a bound AudioCacheService. The list is either built
 * straight from resource arrays or, when expandable, loaded and expanded by the
 * Audio131250_PlaylistManager service, which answers with broadcasts handled by
 * PlaylistManagerReceiver. Commands go to the services as startService intents with action
 * strings, and playback changes come back as broadcasts to AudioServiceReceiver, which updates the
 * seek bar, time labels, buttons and list. Both services are bound and the receivers registered in
 * onStart, and all of them are released in onStop. Shuffle and repeat modes live in shared
 * preferences, and setting a ringtone passes through write-settings and storage permission steps
 * tracked by pendingPermissionType and pendingTrackIndex.
 */
package com.talvalia.anna.tamer.hossny2018;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvalia.anna.tamer.hossny2018.AudioService.PlaybackState;
import com.talvalia.anna.tamer.hossny2018.CacheItem.CacheState;
import com.talvalia.anna.tamer.hossny2018.Playlist.RepeatMode;
import com.talvalia.anna.tamer.hossny2018.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control-bar button, and as the row-click and
 * row-context-menu listener that it hands to each PlaylistAdapter it creates in updateAdapter.
 */
public class Audio131250 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackMenuListener {

    private static boolean trackingEnabled = true;
    /**
     * The value is 86,400,000. It is the max age passed to loadPlaylist on a fresh start and in
     * onRestart; onCreate passes 0 instead when it is recreating mid-dialog or mid-load.
     */
    private static final long oneDayInMilli = 1000 * 60 * 60 * 24; // one day, in milliseconds

    /**
     * These three values double as the request codes given to requestPermissions, and
     * onRequestPermissionsResult switches on them to pick the ringtone type. They must stay
     * distinct from REQUEST_CODE_WRITE_SETTINGS and from codes the superclass handles.
     */
    private static final int PERMISSION_TYPE_RINGTONE = 1;
    private static final int PERMISSION_TYPE_NOTIFICATION = 2;
    private static final int PERMISSION_TYPE_ALARM = 3;

    /**
     * Dialog ids for showDialog; onCreateDialog builds each dialog once, and onPrepareDialog fills
     * it in or starts the info load every time it is shown.
     */
    static final int PLAYLIST_TRACK_INFO_DIALOG = 2;
    static final int PLAYLIST_TRACK_INFO_LOADING = 3;

    /**
     * -1 means not yet resolved; onCreate looks it up once, and the share texts use it for the
     * app-name fallback.
     */
    int appNameId = -1;
    /**
     * Only assigned when the toolbar swatch is not white, so it can stay 0 when the theme supplies
     * a white swatch.
     */
    private int toolbarColor;

    /**
     * Both fields are set together when a ringtone, notification or alarm request starts, and
     * reset to -1 when it completes, is refused or is cancelled. -1 in either field means nothing
     * is waiting.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume the
     * pending ringtone request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * File names handed to the playlist manager and the cache service; the services resolve them,
     * and this activity only passes them along.
     */
    private static final String PLAYLIST_FILENAME = "Audio131250_playlist.json";
    private static final String CACHE_FILENAME = "Audio131250_cache.dat";

    /**
     * Decides whether the playlist comes from the playlist manager (load/expand/save) or is built
     * directly in onCreate; it is kept across recreation in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When false, onCreateOptionsMenu removes the refresh menu item entirely, so a non-expandable
     * playlist never shows it.
     */
    private boolean needRefresh;
    /**
     * Remembers that the refresh progress should be shown once the menu item exists, because
     * showRefreshAction can be called before onCreateOptionsMenu has run.
     */
    private boolean progressWhenReady;
    /**
     * When true, the next service connection or adapter update starts track 0 and then clears the
     * flag; onCreate resets it on every creation.
     */
    private boolean pendingRefresh;
    /**
     * Static, so one reachability checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    /**
     * The activity's playlist; it may be swapped for the service's own instance when both describe
     * the same list, so that indices and state are shared.
     */
    private Playlist playlist;
    /**
     * The refresh action item; it is null before the menu is built or when the refresh item was
     * removed, and show/hideRefreshAction check for that.
     */
    private MenuItem refreshItem;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView playlistView;
    private View trackInfoView;

    private PlayerType playerType = PlayerType.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * One Toast is kept and reused by showToast, so a new message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    private SeekBar seekBar;

    /**
     * Both colours start equal and are recomputed by applyTheme; they are used to tint the control
     * icons and the shuffle and repeat indicators.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * The text last put in the title view. It is saved across recreation, and the playback
     * receiver compares it with the no-track string before blanking the title.
     */
    private String statusText;
    private boolean serviceBound = false;
    /**
     * bindRequested is set as soon as bindService is called, so onStart does not bind twice before
     * onServiceConnected sets serviceBound. onStop clears both flags.
     */
    private boolean bindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * True while the track info dialog is meant to be on screen; the dialog's OK button and cancel
     * listener reset it, and it is saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * The track info texts are kept as fields so that onPrepareDialog can rebuild the dialog after
     * rotation from the values saved in onSaveInstanceState.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched. It is set before the loading dialog is shown, cleared
     * when the info arrives or the load is cancelled, and saved as a parcelable for recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Volatile because the info tasks can run off the main thread. isNewHtml compares a live
     * stream's uri with it, and a live item whose uri matches skips the metadata task.
     */
    volatile String lastBadHtml;

    /**
     * Feature switches for the track context menu and the share option. They are fixed here and
     * read when the menus are built and when items are chosen.
     */
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Flipped on every blink tick, so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted runnables run on the activity's looper
     * thread rather than on a task's worker thread.
     */
    private final Handler handler = new Handler();

    /**
     * Holds the display rotation that onCreate reads; -1 means it was not read.
     */
    private int displayRotation = -1;

    private AudioCacheService cacheService;
    private boolean cacheBound;

    private CacheServiceHolder pendingTask;
    /**
     * The cache reconciliation task; onStop cancels it so it does not outlive the screen.
     */
    private CacheSyncTask cacheTask;

    /**
     * Binding callbacks for the playback service; they fill audioService and reconcile the
     * service's playlist with this activity's list.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The binder is cast to ServiceBinder and unwrapped through serviceRef, which only
            // works for a binder from the same process.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The seek bar can only show position and duration once the service reference exists,
            // so it is refreshed right after binding.
            updateSeekBar();
            PlaybackState state = audioService.getPlaybackState();
            // Coming back to a paused track restarts the blinking time label, matching what the
            // Paused broadcast would have done.
            if (state == PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // Reconciles the two playlists. If the service has none, or an empty one, it gets this
            // list without autoplay. If both describe the same list, the activity adopts the
            // service's instance so selection and state stay in step. Otherwise the service keeps
            // the other list untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter must be repointed too, or the rows would keep drawing the
                        // activity's replaced playlist instance.
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Only runs when a playlist exists, so a refresh that arrives before the list is
                // built waits for a later updateAdapter.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The indicators are redrawn from the saved preferences, which getShuffleMode and
            // getRepeatMode read first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy, so
            // code that checks audioService against null still sees it as set.
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The cache file is loaded as soon as the cache service is bound, which happens on
            // every onStart.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.loadCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            // pendingTask is dropped together with the binding.
            pendingTask = null;
        }
    };

    // toggles the current time display while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The label takes the state of blinkVisible and then the flag flips. Starting from
                // false, the first tick hides the label, the second shows it, and so on.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Hook called by the superclass to inflate this screen's layout.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio131250_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A pure white swatch is ignored, so the control bar keeps its layout background. applyTheme
     * always runs, and it treats white as a request to use the theme's own colours.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchRgb, final int titleRgb) {

        if (swatchRgb != Color.WHITE) {
            toolbarColor = swatchRgb;

            // tint the media control widget
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // titleRgb decides the icon and text tint: white means the theme's colours, any other
        // value is used as the active colour itself.
        applyTheme(titleRgb);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Called when the user comes back from the system write-settings screen. If writing is now
     * allowed and a request is pending, the flow continues to the storage permission step; if not,
     * the pending request is dropped. super is called for every request code.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS: {
                // The result code is not used; the permission is checked again directly, because
                // the settings screen does not report a grant through resultCode.
                if (!canWriteSettings()) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                } else {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each control-bar button sends the matching action to the playback service as a startService
     * intent. Previous and next only move the local selection when the service is not playing this
     * playlist.
     */
    @Override
    public void onClick(final View view) {

        Intent intent;

        // A null view is ignored, so programmatic calls with null do nothing.
        if (view == null) return;
        final int viewId = view.getId();

        if (viewId == R.id.play) {
            // Play hands the current playlist to the service every time, then starts it at the
            // playlist's current index, or at 0 when there is no playlist. Without a bound service
            // the click does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Example: with currentIndex() returning 3, the service is asked to play the
                // fourth track.
                int trackIndex = playlist != null ? playlist.currentIndex() : 0;
                intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service is playing this list it moves the track itself; otherwise only the
            // highlighted row moves and the list is redrawn.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // MANUAL tells the playlist that the step came from the user rather than from
                    // a track finishing.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Only SEQUENTIAL switches on shuffle; any other mode switches it off. The toast text
            // follows the new mode.
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and a toast announces each step.
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * The menu item id carries the track index and the group id carries the action: 1–3 set a
     * ringtone, notification or alarm sound, 4 shares, 6 shows info, 11–13 and 19 manage the
     * cache, 14–15 play, 16 pauses, 17 stops and 18 restarts. Any other group goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled;
        final int trackIndex = item.getItemId();

        // An item id of -1 means the item is not tied to a track, so the whole item goes to the
        // superclass.
        if (trackIndex != -1) {
            switch(item.getGroupId()) {
                case 1: {
                    if (ringtoneMenuEnabled) {
                        // On API 23 and later, writing system settings must be allowed before the
                        // storage permission is asked for; without it the user is first sent to
                        // the settings screen.
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_TYPE_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_TYPE_RINGTONE, trackIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_TYPE_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_TYPE_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_TYPE_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_TYPE_ALARM, trackIndex);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.itemAt(trackIndex);
                            if (audioItem != null) {
                                String shareText = formatTrackTitle(audioItem);
                                // formatTrackTitle returns "" when the item has neither a title
                                // nor a uri, and the share then falls back to the app name.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(trackIndex);
                        if (audioItem != null) {
                            // pendingItem is set before showDialog because onPrepareDialog reads
                            // it to decide which info task to start.
                            pendingItem = audioItem;
                            showDialog(PLAYLIST_TRACK_INFO_LOADING);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(trackIndex);
                        if (audioItem != null) {
                            // Only downloadable, non-live items are queued. Cases 11 and 12 differ
                            // only in passing true or false as the last argument and as the
                            // AUTOPLAY extra.
                            if (audioItem.isDownloadable() && !(audioItem.source.isLive())) {
                                // When the cache service is bound it is called directly; otherwise
                                // a DOWNLOAD intent starts the service with the uri in the extras.
                                if (cacheService != null) {
                                    cacheService.requestDownload(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.talvalia.anna.tamer.hossny2018.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !(audioItem.source.isLive())) {
                                if (cacheService != null) {
                                    cacheService.requestDownload(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.talvalia.anna.tamer.hossny2018.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; there is no intent fallback,
                        // so without a binding nothing happens.
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.itemAt(trackIndex);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Deleting goes straight to the bound service, or sends a DELETE
                                // intent that starts it when it is not bound.
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.talvalia.anna.tamer.hossny2018.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 14: {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    if (audioService != null && playlist != null) {
                        // Pause only applies when the service plays this same playlist and the
                        // chosen row is the current track; for any other row nothing is sent.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 18: {
                    if (audioService != null && playlist != null) {

                        boolean updated = false;

                        // For the current track the playback seeks to 0 and the cached progress is
                        // reset. For any other track only the cached progress is reset, which
                        // needs the cache service. The list is redrawn only when something
                        // changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.urlAt(trackIndex), 0);
                            }
                            updated = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.urlAt(trackIndex), 0);
                                updated = true;
                            }
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                default: {
                    // Returns here, so the handled = true below is skipped for unknown groups.
                    return super.onContextItemSelected(item);
                }
            }
            handled = true;
        } else {
            // no track index, let the superclass handle it
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the control bar and list, restores dialog and refresh state after recreation, then
     * either asks the playlist manager for the playlist or builds it directly from resources.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio131250_activity_title);

        // The control bar comes from a ViewStub. NO_ID keeps the inflated root's own id instead of
        // replacing it with an inflated id.
        ViewStub musicControlStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            musicControlStub.setInflatedId(View.NO_ID);
            View stubChild = musicControlStub.inflate();
            if (stubChild == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often; the other buttons only need a click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameResId(this);
        }

        boolean isRestoring = false;

        // Each key read here must match the one written in onSaveInstanceState, including
        // "LastBad7Html" as written.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means the screen was recreated while track info was loading.
            if (pendingItem != null) isRestoring = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is put back at once, before the service rebinds and sends fresh
            // broadcasts.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        // When the manager is already loading or expanding, no new request is started; its result
        // arrives later as a broadcast.
        if (!Audio131250_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the list is expandable is decided from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio131250_track_types, R.array.Audio131250_track_files);
            if (playlistExpandable) {

                long maxAge;

                needRefresh = true;

                //if the playlist manager is not loading or expanding, and this isn't an orientation change,
                //set max age, else set to 0 (to load the file if it exists, no matter how old)
                if (showingTrackInfo || isRestoring) {
                    // Max age 0, per the comment above, loads the saved file whatever its age;
                    // otherwise a one-day limit applies.
                    maxAge = 0;
                } else {
                    maxAge = Audio131250.oneDayInMilli;
                }
                loadPlaylist(maxAge);

            } else {
                //simple playlist
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.tag = "Audio131250/playlist_590947_605300_131250";
                builder = builder.withTracks(this, R.array.Audio131250_track_files, R.array.Audio131250_track_titles,
                        R.array.Audio131250_track_descriptions, R.array.Audio131250_track_types);
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();

                playlist = builder.build();

                // A directly built playlist is ready at once, so the adapter is created here
                // instead of waiting for a broadcast.
                updateAdapter();
            }
        } else {
            // Without saved state the flags must be worked out again; with saved state the
            // restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio131250_track_types, R.array.Audio131250_track_files);
                needRefresh = playlistExpandable;
            }

            // The spinner is shown only while expanding; a plain load gets none.
            if (Audio131250_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, bannerLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies the theme's default colours first; onToolbarSwatchReady may apply a swatch
        // colour later.
        applyTheme(Color.WHITE);
    }

    /**
     * Builds each dialog once per id until removeDialog is called. The loading dialog cancels the
     * info task when dismissed. The info dialog keeps its inflated view in trackInfoView so that
     * onPrepareDialog can fill it.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        switch (id) {
            case PLAYLIST_TRACK_INFO_LOADING: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The cancel work only runs while a task exists; removeDialog drops the
                        // cached dialog so the next showDialog builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(PLAYLIST_TRACK_INFO_LOADING);
                        }
                    }
                });
                break;
            }
            case PLAYLIST_TRACK_INFO_DIALOG: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent because AlertDialog attaches it; the reference is kept
                // for onPrepareDialog and onSaveInstanceState.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel reset the flag, so a rotation afterwards does
                                // not show the dialog again.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Inflates the options menu, shows share as an action or removes it, and keeps or removes the
     * refresh item depending on needRefresh.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept so the refresh spinner can be expanded later; a spinner asked for
        // before the menu existed is started now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running info task and drops references; the service binding itself was already
     * ended in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;
    }

    /**
     * Share builds its text from the service's now-playing title plus the current track's url.
     * When no track is loaded it uses the playlist's current item, and otherwise it falls back to
     * the app name.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getTrackTitle();
                    // The service's placeholder title equal to the no_track string is not shared.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasUrl()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentTrack.uri;
                    }
                } else {
                    if (playlist != null && playlist.currentIndex() != -1) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        listeningTo = formatTrackTitle(currentTrack);
                    }
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
                break;
            // This item always shows the no-current-track toast and never scrolls the list.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The scroll position is saved before expanding so that updateAdapter can restore it
            // when the expanded list arrives.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // handled stays false for the shuffle items, so they are passed on to the superclass
            // as well.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat items only count as handled when a playlist exists; otherwise they also
            // fall through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Ticks the submenu entry that matches the saved shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem subItem, subMenuItem;
        SubMenu modeMenu;

        subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            modeMenu = subMenuItem.getSubMenu();
            if (modeMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                subItem = modeMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            modeMenu = subMenuItem.getSubMenu();
            if (modeMenu != null) {
                int repeatItemId = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                // Example: a stored REPEAT_MODE of ONE_TRACK ticks repeat_mode_single.
                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                }
                subItem = modeMenu.findItem(repeatItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the scroll position and track state on each pause, and resets configChanging.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        configChanging = false;
    }

    /**
     * For the info dialog, each section (artist, album, year, stream status, description) is shown
     * only when its text is non-empty; otherwise its heading, line and text are hidden. For the
     * loading dialog, the task that fetches the info is chosen and started.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == PLAYLIST_TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted because the ScrollView has no laid-out content
                            // yet while the dialog is being prepared; this restores the position
                            // saved on rotation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == PLAYLIST_TRACK_INFO_LOADING) {
            final AudioItem itemToCheck = pendingItem;
            if (itemToCheck != null) {

                // Live streams use MetadataTask unless their uri equals lastBadHtml, in which case
                // the dialog opens at once with StreamStatus.empty().
                if (itemToCheck.source.isLive()) {

                    if (isNewHtml(itemToCheck.uri)) {
                        pendingItem = itemToCheck;
                        Audio131250Closure16 listener = new Audio131250Closure16(this, itemToCheck);
                        infoTask = new MetadataTask(listener);
                        ((MetadataTask) infoTask).execute(itemToCheck.uri);
                    } else {
                        showTrackInfo(itemToCheck, StreamStatus.empty());
                    }

                } else {
                    pendingItem = itemToCheck;

                    Audio131250Closure17 listener = new Audio131250Closure17(this, itemToCheck);

                    // Asset tracks are opened from the APK's assets under the playlist folder.
                    // Example: folder "Audio131250" and uri "a.mp3" give "Audio131250/a.mp3". An
                    // empty folder leaves the uri unchanged.
                    if (itemToCheck.isAsset()) {
                        infoTask = new AssetTrackInfoTask(listener);
                        try {
                            String audioFilename = itemToCheck.uri, folderPath = (playlist != null ? playlist.folder : "Audio131250");
                            if (folderPath != null && !("".equals(folderPath))) {
                                audioFilename = folderPath + "/" + audioFilename;
                            }
                            ((AssetTrackInfoTask) infoTask).execute(
                                    getAssets().openFd(audioFilename));
                        } catch (IOException e) {
                            // If the asset cannot be opened the load state is cleared, and
                            // Closure18 is posted so it runs after onPrepareDialog has returned.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio131250Closure18(this, itemToCheck));
                            }
                        }
                    } else {
                        // Any other item is read as a file by FileInfoTask, using its uri.
                        infoTask = new FileInfoTask(listener);
                        ((FileInfoTask) infoTask).execute(itemToCheck.uri);
                    }
                }

            } else {
                // With no pending item, Closure19 is posted to the handler instead of starting a
                // task.
                if (handler != null) {
                    handler.post(new Audio131250Closure19(this));
                }
            }
        }
    }

    /**
     * The request code equals the permission type, so each case sets the matching sound for
     * pendingTrackIndex when the first permission was granted. The pending fields are cleared
     * afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_TYPE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_TYPE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_TYPE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }


    /**
     * For expandable playlists, on returning from the background the manager's status decides the
     * next step: EXPANDED expands again, SAVED reloads with a one-day max age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio131250_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(oneDayInMilli);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private boolean configChanging;

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every field that onCreate restores, under the same keys. The dialog scroll position
     * is read live from the dialog's ScrollView so that a rotation keeps the reading position.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the playback and cache services, registers the three receivers
     * when they are not registered yet, then refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The playback service is bound only once per start; the flags stop a second bind while
        // the first is still connecting.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.talvalia.anna.tamer.hossny2018.audio.action.START", null, Audio131250.this,
                    AudioService.class);
            intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, paired with the unbind in onStop that has no
        // condition.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.talvalia.anna.tamer.hossny2018.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.talvalia.anna.tamer.hossny2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.talvalia.anna.tamer.hossny2018.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.talvalia.anna.tamer.hossny2018.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.talvalia.anna.tamer.hossny2018.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Passing a permission name means only senders holding that permission can deliver
                // these playback broadcasts to this receiver.
                registerReceiver(audioServiceReceiver, audioFilter, "com.talvalia.anna.tamer.hossny2018.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.talvalia.anna.tamer.hossny2018.Audio131250.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.talvalia.anna.tamer.hossny2018.Audio131250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.talvalia.anna.tamer.hossny2018.Audio131250.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.talvalia.anna.tamer.hossny2018.Audio131250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.talvalia.anna.tamer.hossny2018.Audio131250.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Runs before the binding completes, so the bar may be disabled here; onServiceConnected
        // refreshes it again.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * background work, stops blinking, unbinds both services and unregisters all receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio131250_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        blinkHelper.stop();
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // This unbind has no condition because onStart binds the cache service on every start.
        unbindService(cacheConnection);
        cacheService = null;

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the cached views makes setTrackTitle and updateSeekBar look them up again;
        // updateSeekBar rewrites the title when titleView is null.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    // hands the service's playback position over to the given playlist and makes the service use it
    private void syncServicePlaylist(final Playlist incoming) {
        // If the service's current playlist equals the activity's one, only the playback state is
        // copied. If it is a different list that is not the same as incoming, the method returns
        // without changes. Otherwise the playing position is carried over to incoming before the
        // service is given it.
        if ((audioService != null) && (incoming != null)) {
            Playlist outgoing = audioService.getPlaylist();
            if (outgoing != null) {

                Playlist.prepare();

                if (!outgoing.isEqualTo(playlist)) {

                    if (!outgoing.isSameAs(incoming)) {
                        return;
                    }

                    int playingIndex = outgoing.currentIndex();
                    // The outgoing index is trusted only if it still points at the service's
                    // current item. Otherwise incoming is searched by item, then by uri; -1 means
                    // not found.
                    if (playingIndex == -1 || !AudioItem.isSameTrack(outgoing.itemAt(playingIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            playingIndex = incoming.indexOf(currentTrack);
                            if (playingIndex == -1) {
                                playingIndex = incoming.indexOf(currentTrack.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }

                    // An invalid index, such as -1, leaves incoming's own current index unchanged.
                    if (incoming.isValidIndex(playingIndex)) {
                        incoming.setCurrentIndex(playingIndex);
                    }
                }

                // Copying the state lets the rows draw the playing or paused marker right away.
                incoming.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(incoming);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reacts to playback broadcasts. Broadcasts are ignored when the service is playing another
     * playlist, so this screen's controls only follow its own list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.talvalia.anna.tamer.hossny2018.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.talvalia.anna.tamer.hossny2018.extra.STATE");
                int playerType2 = intent.getIntExtra("com.talvalia.anna.tamer.hossny2018.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws when it does
                // not.
                PlaybackState playbackState = PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    // While preparing, the control bar shows pause, stops blinking and resets the
                    // position to 0:00, with the title taken from the service.
                    case Preparing: {
                        if (audioService != null) {
                            String trackTitle = audioService.getTrackTitle();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null) {
                            if (currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        // The seek bar may have been cleared in onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            if (currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is blanked after a stop unless it already shows the no-track
                        // text.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null) {
                            if (currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    // A pause shows the play button and starts the blinking time label; Preparing,
                    // Stopped and Playing each stop it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    }
                }
                // The list is redrawn on every state change so that each row's playing or paused
                // marker follows.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.talvalia.anna.tamer.hossny2018.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The SEEK_POSITION extra is used for both the bar and the time label; 0 is
                    // used when it is missing.
                    int seekPosition = intent.getIntExtra("com.talvalia.anna.tamer.hossny2018.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.talvalia.anna.tamer.hossny2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.talvalia.anna.tamer.hossny2018.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. A non-empty text is blanked while the
                // service is stopped, unless the title already shows the no-track string.
                if (newText != null && newText.length() != 0) {
                    if ((audioService != null) && (audioService.getPlaybackState() == PlaybackState.Stopped) && ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))) {
                        newText = "";
                    }
                } else {
                    newText = getString(R.string.no_track);
                }
                setTrackTitle(newText);
            } else if (!"com.talvalia.anna.tamer.hossny2018.broadcast.TRACK_CHANGED".equals(action)
                    && "com.talvalia.anna.tamer.hossny2018.broadcast.ERROR".equals(action)) {
                // Only an ERROR broadcast with a message changes the title; TRACK_CHANGED gets no
                // handling here.
                final String errorMessage = intent.getStringExtra("com.talvalia.anna.tamer.hossny2018.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Applies results from the playlist manager. LOADED and EXPANDED install the new list with the
     * saved modes and hand it to the service. NOT_LOADED starts an expansion. ERROR with
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.talvalia.anna.tamer.hossny2018.Audio131250.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: it is true when the service has no list,
                // or holds the same list as the one being replaced.
                boolean applyWhenDone = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio131250_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's position is carried over before the adapter is refreshed, so
                    // the highlighted row matches what is playing.
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is written back through the manager; an expanded list
                    // is not, because expandPlaylist asks the manager to save after expanding.
                    savePlaylist();

                    if (applyWhenDone) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null) {
                        // Blinking resumes if the reloaded list is the one paused in the service.
                        if (isPlayingThisPlaylist()) {
                            PlaybackState state = audioService.getPlaybackState();
                            if (state == PlaybackState.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.talvalia.anna.tamer.hossny2018.Audio131250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the list is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.talvalia.anna.tamer.hossny2018.Audio131250.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean applyWhenDone = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio131250_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (applyWhenDone) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshAction();
            } else if (!"com.talvalia.anna.tamer.hossny2018.Audio131250.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.talvalia.anna.tamer.hossny2018.Audio131250.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusTag = intent.getStringExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.STATUS");
                if (statusTag != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // triggers an action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusTag);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!"com.talvalia.anna.tamer.hossny2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.talvalia.anna.tamer.hossny2018.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Brings the cache entries in line with the playlist and the service's state, off the main
     * thread. activity must be set before execute, because doInBackground reads its playlist and
     * services. The result tells whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio131250 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {

            boolean dataChanged = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is compared against
                    // instead of the service's item.
                    AudioItem currentTrack = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
                        // Cancellation is checked once per track, so onStop's cancel stops the
                        // loop at the next track.
                        if (isCancelled()) break;
                        AudioItem track = activity.playlist.itemAt(trackIndex);
                        if (track != null) {
                            String filename = track.uri;
                            boolean currentTrackMatches = track.isSameTrack(currentTrack);

                            // START change cache

                            if (activity.cacheService.hasItem(filename)) {
                                CacheItem cacheItem = activity.cacheService.getItem(filename);
                                if (cacheItem.downloaded) {
                                    // The flag is false when the cache is disabled or the cached
                                    // file is gone. Example: with the cache disabled, every
                                    // downloaded entry is marked as not downloaded.
                                    boolean fileExists = cacheEnabled &&
                                            (activity.cacheService != null &&
                                            filename != null &&
                                            filename.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(filename)).exists());
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(filename, false);
                                        dataChanged = true;
                                    }
                                }

                                CacheState keyedTrackState = cacheItem.state;

                                // QUEUED entries are only downloaded when auto-download is on, and
                                // only for downloadable, non-live tracks.
                                if ((autoDownload) && (keyedTrackState == CacheState.QUEUED)) {
                                    // Only download if AutoDownload is ON
                                    if ((track.isDownloadable()) && (!track.source.isLive())) {
                                        activity.cacheService.requestDownload(track.uri, false, false);
                                    }
                                } else if ((keyedTrackState == CacheState.PLAYING) || (keyedTrackState == CacheState.STREAMING)) {
                                    // A row left marked PLAYING or STREAMING that is no longer the
                                    // service's current track is reset to STOPPED.
                                    if ((!playingThisPlaylist) || (!currentTrackMatches)) {
                                        activity.cacheService.setStatus(filename, CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }

                            // END change cache

                            // START change current track

                            if ((playingThisPlaylist) && (currentTrackMatches)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(filename, CacheState.STREAMING);
                                        dataChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(filename, CacheState.PLAYING);
                                        dataChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(filename, CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }

                            // END change current track

                        }
                    }
                } else {

                    // Without a playback service only the downloaded flags are checked; playing
                    // states are left untouched.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
                        if (isCancelled()) break;

                        AudioItem track = activity.playlist.itemAt(trackIndex);
                        if (track != null) {
                            String filename = track.uri;

                            if (activity.cacheService.hasItem(filename)) {
                                CacheItem cacheItem = activity.cacheService.getItem(filename);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = cacheEnabled &&
                                            (activity.cacheService != null &&
                                            filename != null &&
                                            filename.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(filename)).exists());
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(filename, false);
                                        dataChanged = true;
                                    }
                                }
                            }

                        }
                    }
                }
            }

            // Autoboxed to Boolean; onPostExecute unboxes it.
            return dataChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean dataChanged = (Boolean) result;

            // A cancelled task never redraws, even when it had changed data before it stopped.
            if (!isCancelled()) {
                if (dataChanged) {
                    if (activity.playlistView != null) {
                        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a share text from title, details and url. Example: title "Song", artist "A", album
     * missing, year "2001", uri "u" gives "Song (A, 2001) u", wrapped in listening_to. A missing
     * title uses the uri alone. It returns "" when there is nothing, so callers can fall back.
     */
    private String formatTrackTitle(final AudioItem audioItem) {
        String trackTitle = "";

        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {

                trackTitle = audioItem.title;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }

                if (audioItem.hasUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.uri;
                }

            } else {
                trackTitle = audioItem.uri == null || audioItem.uri.length() <= 0 ? "" : audioItem.uri;
            }
        }

        return (trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "");
    }

    /**
     * Records the pending request, then either asks for storage permission (with a rationale
     * dialog when Android suggests one) or, when it is already granted, sets the sound at once.
     * The permission type is the request code, so onRequestPermissionsResult knows which sound to
     * set.
     */
    private void requestStoragePermission(final int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingPermissionType is read when OK is pressed, not
                                        // when the dialog was built.
                                        ActivityCompat.requestPermissions(Audio131250.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            switch (permissionType) {
                case PERMISSION_TYPE_RINGTONE : {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_TYPE_NOTIFICATION : {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_TYPE_ALARM: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            // Cleared after the direct path, because no permission callback will arrive to clear
            // it.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved file; the outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.talvalia.anna.tamer.hossny2018.Audio131250.PlaylistManager.action.LOAD", null,
                this, Audio131250_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields. A non-empty live status adds the stream title under the track
     * title, separated by two line breaks, and builds a five-line status block with online state,
     * listeners, peak, maximum and bitrate. Artist, album and year are always cleared, and the
     * description comes from the item.
     */
    private void setTrackInfo(final AudioItem item, final StreamStatus trackInfo) {
        if (trackInfo != null && trackInfo != StreamStatus.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (trackInfo.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(trackInfo.status != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            trackInfo.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            trackInfo.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            trackInfo.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the load state at once, then posts the dialog switch to the handler so that it runs
     * on the activity's looper thread whichever thread called it.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus trackInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PLAYLIST_TRACK_INFO_LOADING);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(PLAYLIST_TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The same listener handles both buttons, so each caller tells OK from Cancel by the which
     * argument; the back key reaches cancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Empty or null messages are ignored; otherwise the single Toast's text is replaced and it is
     * shown again.
     */
    private void showToast(final String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Pause shows only when asked for and the service is playing this playlist; in every other
     * case play shows.
     */
    private void updatePlayPauseButtons(final boolean showPauseButton) {
        boolean playing = showPauseButton && isPlayingThisPlaylist();

        // Update play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Update pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE changes only the tint and keeps the current drawable; the other modes reset the
     * plain shuffle icon and tint it as inactive.
     */
    private void updateShuffleIndicator(final ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the activity's list and the service's list. The service's list is shuffled
     * on its own only when there is no activity list or it does not match its source. The mode is
     * then committed to preferences, where getShuffleMode reads it first.
     */
    private void setShuffleMode(final ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.matchesSource(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.tamer.hossny2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after this sees the
                // new value.
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Each repeat mode picks its icon and tint; ONE_TRACK uses the repeat-one drawable, ALL_TRACKS
     * the plain one tinted as active.
     */
    private void updateRepeatIndicator(final RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its setter and the playlist through its field; then it is
     * committed to preferences under REPEAT_MODE and an optional toast is shown.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.tamer.hossny2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Null is never new; any other value is new unless it equals lastBadHtml, which may itself be
     * null.
     */
    private boolean isNewHtml(final String result) {
        return ((result != null) && (!result.equals(lastBadHtml)));
    }

    /**
     * Records the pending request and asks the user to open the system write-settings page for
     * this app; onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(final int permissionType, final int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.talvalia.anna.tamer.hossny2018"));
                        startActivityForResult(intent, Audio131250.REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The label is looked up on first use and cached; a layout without it is skipped.
     */
    private void setTotalTime(final String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * White means the theme's active colour is used; any other value becomes the active colour
     * itself. The inactive colour starts equal to it and is derived from the toolbar theme when
     * one exists. Example: titleRgb red with no toolbar theme tints every control red.
     */
    private void applyTheme(final int titleRgb) {
        int themeId;
        if (titleRgb == Color.WHITE) {
            themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = titleRgb;
        }
        inactiveColor = activeColor;

        themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView icon;

        icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text;

        text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not live, and, for the ringtone type, the device has telephony. Each failure shows
     * its own toast; otherwise SetRingtoneService is started with the item, folder and type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {

        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.itemAt(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The label is looked up on first use and cached; onStop does not clear this one.
     */
    private void setCurrentTime(final String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Marks the index as current, takes the item from the adapter, hands the playlist to the
     * service and starts it at that index. If the service is not bound yet, the same intent is
     * used to bind it.
     */
    private void playTrack(final int index) {
        Intent intent;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing titleView makes the next updateSeekBar rewrite the title from the new
                // track.
                titleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(final int ringtoneType) {
        String label;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                label = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                label = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                label = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return label;
    }

    /**
     * statusText is recorded even when the view cannot be found, so the title is still saved on
     * rotation.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Registers an empty playlist with the tag and modes as the manager's current list, then asks
     * the manager to expand it from the resource arrays and save it afterwards. The spinner stays
     * until EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.talvalia.anna.tamer.hossny2018.Audio131250.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio131250_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.tag = "Audio131250/playlist_590947_605300_131250";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();

        Audio131250_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio131250_track_files);
        intent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio131250_track_titles);
        intent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio131250_track_descriptions);
        intent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio131250_track_types);
        intent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter once and then only swaps its playlist, restores the scroll position
     * saved under "listIndex", and plays track 0 for a pending refresh when the service is stopped
     * or paused on another list.
     */
    private void updateAdapter() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio131250);
                playlistView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int scrollIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollIndex);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                boolean samePlaylistAsService = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    // nothing has started playing yet (no track)
                    playTrack(0);
                } else if (audioService.isPaused() && !samePlaylistAsService) {
                    // paused on a different track
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * The saved preference wins; the fallbacks only run when no preferences object comes back. A
     * stored name that is not a RepeatMode constant makes valueOf throw.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.tamer.hossny2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, keyed by PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.tamer.hossny2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * player state and current index.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            SharedPreferences prefs;
            SharedPreferences.Editor prefsEditor;
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == RecyclerView.NO_POSITION) {
                scrollIndex = 0;
            }

            prefs = Audio131250.this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", scrollIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.currentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service holds the same list.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Below API 23 there is no per-app write-settings grant, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
     * counts as a device without a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the menu is not built yet, the request is remembered in progressWhenReady and carried
     * out by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            refreshItem.expandActionView();
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        progressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call. It enables the bar only while the service plays
     * this playlist, sets the maximum to the duration and the position, and starts the
     * once-a-second progress ticker while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingThisPlaylist())) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int maxValue = audioService.getDuration();
                    seekBar.setMax(maxValue);

                    if (titleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    final int currentPosition = audioService.getPosition();
                    // -1 from the service means no position yet, so the bar and label fall back to
                    // 0 and 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int itemLength = audioService.getDuration();
                    if (itemLength != -1) {
                        setTotalTime(TimeFormatter.format(itemLength));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist; changes made in code,
                        // such as the ticker's, do not feed back into the service.
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }


    /**
     * The manager saves whatever is registered as its current playlist, so this list is registered
     * before the SAVE request is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.talvalia.anna.tamer.hossny2018.Audio131250.PlaylistManager.action.SAVE", null,
                this, Audio131250_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio131250_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(final int index) {
        // Negative indices are ignored, so a click with no row position starts nothing.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the row menu with the track index as the item id and group ids matching
     * onContextItemSelected. The ringtone entry needs telephony, and an invalid index adds no
     * items at all.
     */
    @Override
    public final void onCreateTrackMenu(final ContextMenu contextMenu, final int trackIndex) {

        if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
            AudioItem audioItem = playlist.itemAt(trackIndex);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, trackIndex, 0,
                       R.string.audio_context_menu_track_info);
                addCacheMenuItems(contextMenu, trackIndex, audioItem, cacheService);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneMenuEnabled) && (hasTelephony())) {
                contextMenu.add(1, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Refreshes the bar and time label, then reschedules itself one second later while the service
     * keeps playing; once playback stops the chain ends until updateSeekBar starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
}

/*
 * Shows one audio playlist with transport controls and drives playback by sending intents to a
 * bound playback service, while a bound cache service tracks downloads and play progress for each
 * track. In onCreate the playlist is either built straight from resource arrays or requested from
 * the playlist manager service, whose broadcasts (handled by PlaylistManagerReceiver) replace the
 * playlist, hand it to the playback service through syncServicePlaylist and refresh the
 * RecyclerView adapter. onStart binds both services and registers the three receivers; onStop
 * undoes all of it, so audioService, audioCacheService and the receivers are only dependable
 * between those two calls. Setting a track as a ringtone, notification or alarm sound is a chain
 * of permission steps that keeps its pending request in pendingRingtoneType and
 * pendingTrackPosition until some outcome clears them. Shuffle and repeat modes live in a named
 * shared-preferences file that every mode getter reads first.
 */
package com.talvalia.anna.tamer.hossny2018;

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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own row-click and
 * row-menu listener for PlaylistAdapter, which is built with this as those listeners in
 * refreshPlaylistAdapter.
 */
public class Audio131254 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean areControlsEnabled = true;
    /**
     * Dialog id for the indeterminate progress dialog; showing it makes onPrepareDialog start the
     * background task that fetches details for pendingTrackItem.
     */
    static final int GET_TRACK_INFO_DIALOG = 3;
    /**
     * App-name string resource id used to build fallback share text; -1 means not looked up yet,
     * and onCreate resolves it through AppInfo the first time.
     */
    int appNameId = -1;
    /**
     * Dialog id for the dialog that displays the trackInfo* fields; showTrackInfoDialog fills
     * those fields before showing it.
     */
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) of a set-as request that is waiting
     * on a permission; -1 means nothing is pending. Every path that finishes or abandons the
     * request resets it together with pendingTrackPosition.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist row for the pending set-as request; read back in onActivityResult and
     * onRequestPermissionsResult after the system screens return.
     */
    private int pendingTrackPosition = -1;
    /**
     * Static, so one reachability checker is shared by every instance of this activity;
     * isParentReachable queries it.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list shown in the RecyclerView. onServiceConnected may swap it for the service's own
     * instance when both are the same list, and PlaylistManagerReceiver replaces it with each
     * loaded or expanded playlist.
     */
    private Playlist playlist;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * One Toast kept for showToast so successive messages change its text instead of creating a
     * new toast each time.
     */
    private Toast toast = null;
    /**
     * Last swatch color from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Tint for play, pause, previous, next, the time labels and an active shuffle or repeat
     * indicator; recomputed by applyThemeColors.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for inactive shuffle and repeat indicators, derived from accentColor in
     * applyThemeColors.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * True once the playback service connection reports connected; onServiceDisconnected clears it
     * and onStop resets it after unbinding.
     */
    private boolean serviceBound = false;
    /**
     * True between a bindService call for the playback service and its connection; together with
     * serviceBound it stops onStart binding twice and tells onStop whether an unbind is due.
     */
    private boolean serviceBindPending = false;
    /**
     * Feature switches consulted both when building the row menu and when handling its choices.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Receiver for playback-service broadcasts; non-null only between onStart and onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Playback service taken from the binder when the connection comes up; onDestroy drops it.
     */
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Receiver for the set-ringtone service's result broadcasts; registered in onStart and
     * unregistered in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Cache service taken from the binder on connect and set to null in onStop; every use checks
     * it for null and several menu actions fall back to starting the service with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Receiver for playlist-manager broadcasts, alive between onStart and onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Phase of the paused-time blink; flipped on every tick of blinkTask.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it posts to the main thread's looper; used to move dialog work
     * from track-info callbacks onto the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Last text written to the track title by setTrackTitle; saved in onSaveInstanceState and put
     * back in onCreate.
     */
    private String statusText;
    /**
     * Root of the inflated track info dialog layout; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, restored in onPrepareDialog by a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog, kept in fields rather than only in views so they survive
     * recreation through the saved-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. Saved as a parcelable in onSaveInstanceState so that
     * onCreate can tell a fetch was under way; cleared when the fetch finishes, fails or is
     * cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch for pendingTrackItem; cancelled in onDestroy or when the progress dialog is
     * cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a track's uri by isNewErrorHtml, which decides whether a live stream's
     * metadata is fetched; also carried through the saved-state bundle.
     */
    volatile String lastErrorHtml;
    /**
     * True when the track resources have to be expanded by the playlist manager service rather
     * than built directly; decides load versus build in onCreate and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter refresh starts track 0 and then clears it;
     * onCreate sets it false.
     */
    private boolean needsPlaylistRefresh;
    private boolean isRetaining;
    /**
     * Row list for the playlist; created in onCreate and assumed non-null by playTrackAt, the menu
     * handlers and the receivers.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item found in onCreateOptionsMenu; null before the menu exists or when no refresh
     * action is wanted.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshAction call made before the menu existed so onCreateOptionsMenu can
     * honour it; also saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheServiceHolder cacheBinding;
    /**
     * True while the track info dialog is open; the OK button and cancel clear it, and
     * onSaveInstanceState uses it to decide whether to save the dialog scroll.
     */
    boolean showingTrackInfo;
    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Type label that this activity reports to the analytics hooks of the base activity.
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of the possible parent activities, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker, passing the fixed "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The toolbar title string doubles as the analytics title.
        return getString(R.string.Audio131254_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission when it opens the system
        // write-settings screen. The permission is checked again instead of trusting resultCode;
        // if it is now granted the pending set-as request moves on to the storage-permission step,
        // otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackPosition != -1) {
                    setAsWithStoragePermission(pendingRingtoneType, pendingTrackPosition);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the -1 a RecyclerView reports for a row without a position,
        // are ignored.
        if (position >= 0) {
            playTrackAt(position);
            // Both analytics getters are called but their results are discarded.
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any running track-info fetch and drops the service reference so nothing from the
        // old activity is reused after it is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Each action is added with its group id as the action code and the row position as the
        // item id; onContextItemSelected decodes both. For example, a long press on row 3 with
        // ringtones enabled adds an item with group 1 and id 3. Out-of-range positions produce an
        // empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.itemAt(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                // The cache-related entries (handled as groups 11 to 19 in onContextItemSelected)
                // come from the base activity's helper and depend on the bound cache service,
                // which may still be null.
                addCacheMenuItems(menu, position, item, audioCacheService);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone; hasTelephony also answers true when no
            // TelephonyManager is available.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private static String getEventName() {
        // Lower-cases the literal and appends the suffix, so the result is always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share:
            {
                // Share text is built in order of preference: the service's current track title
                // (unless it is the no-track placeholder) followed by its url, then a description
                // of the playlist's current item, then the app name. Example: title "Song" with
                // url "u" gives the listening_to string for "Song" followed by " u".
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // With nothing to describe, the share text names the app instead.
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : shareText;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
            }
            break;

            case R.id.stop:
                if (audioService != null) {
                    // Stopping is requested by starting the service with its own stop action
                    // rather than calling it directly; nothing is sent while the service is
                    // unbound.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
            {
                // Saves the scroll position and player state before asking the manager service to
                // rebuild the playlist.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            // Both shuffle items return false after switching mode, so the base class still gets
            // to see the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat changes are only applied when a playlist exists; otherwise the item is
                // passed on to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.goto_current_track:
                // This item only shows a message and does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        // Anything not handled above falls through to the base activity's menu handling.
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the check
        // passes.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
            android.provider.Settings.System.canWrite(this)
        );
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only a reported phone type of
        // PHONE_TYPE_NONE makes this false.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position set in onCreateTrackMenu and the group id is the action.
        // An item without a position (-1) and any unknown group go to the base class; every known
        // group returns true even if its feature is switched off, so the menu event is consumed.
        boolean result = false;
        final int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 share one flow: with write-settings access the request moves
                // straight to the storage-permission step, otherwise the user is first sent to the
                // system write-settings screen and the request resumes in onActivityResult.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAsWithStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    result = true;
                    break;

                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setAsWithStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    result = true;
                    break;

                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setAsWithStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    result = true;
                    break;

                case 4:
                    // Shares a description of the chosen row, falling back to the app name when
                    // the item has neither title nor url; a missing playlist or row shows an error
                    // toast and nothing is sent.
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.itemAt(position);
                            if (item != null) {
                                String nowPlayingText = buildNowPlayingText(item);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    result = true;
                    break;

                case 6:
                    // Stores the row as pendingTrackItem; showing the progress dialog makes
                    // onPrepareDialog pick and start the right fetch task for it.
                    if (playlist != null) {
                        AudioItem item = playlist.itemAt(position);
                        if (item != null) {
                            item.source.isLive();
                            pendingTrackItem = item;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    result = true;
                    break;

                case 11:
                    // Queues a download with the third argument true and, when the cache service
                    // is not bound, sends the same request as an intent with AUTOPLAY true. Live
                    // streams and items that are not downloadable are skipped.
                    if (playlist != null) {
                        AudioItem item = playlist.itemAt(position);
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.talvalia.anna.tamer.hossny2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.FROM_URI", item.uri);
                                intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    result = true;
                    break;

                case 12:
                    // Same as group 11 but with the third argument and AUTOPLAY false.
                    if (playlist != null) {
                        AudioItem item = playlist.itemAt(position);
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.talvalia.anna.tamer.hossny2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.FROM_URI", item.uri);
                                intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;

                case 13:
                    // Cancelling needs the bound cache service; with it missing the choice is
                    // silently consumed.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.itemAt(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    result = true;
                    break;

                case 14:
                    {
                        playTrackAt(position);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    result = true;
                    break;

                case 15:
                    {
                        playTrackAt(position);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    result = true;
                    break;

                case 16:
                    // Pausing applies only when the row is the current index of a playlist that
                    // the service is playing; other rows are ignored.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    result = true;
                    break;

                case 17:
                    // Same guard as the pause action, but sends the stop action.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    result = true;
                    break;

                case 18:
                    // Rewinds the row. For the row now playing this seeks the service to 0 and
                    // resets its stored cache progress; for any other row only the cache progress
                    // is reset, which needs the cache service. The list is redrawn only when
                    // something was reset.
                    if (audioService != null && playlist != null) {
                        boolean refreshAdapter = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.urlAt(position), 0);
                            }
                            refreshAdapter = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.urlAt(position), 0);
                            refreshAdapter = true;
                        }
                        if (refreshAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;

                case 19:
                    // Deletes the cached copy through the bound service, or by starting the cache
                    // service with a DELETE intent when unbound.
                    if (playlist != null) {
                        AudioItem item = playlist.itemAt(position);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent intent = new Intent("com.talvalia.anna.tamer.hossny2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;

                default:
                    result = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (artist, album, year) url", leaving out empty parts and the brackets when
        // all three are empty. Example: title "T", artist "A", no album, year "Y" and a url "u"
        // give "T (A, Y) u". With no title only the uri is used. The result is wrapped in the
        // listening_to string, or returned empty when there is nothing to describe.
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean haveArtist = false;
                boolean haveAlbum = false;
                boolean haveYear = false;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                haveArtist = (artist != null && artist.length() > 0);
                haveAlbum  = (album != null && album.length() > 0);
                haveYear   = (year != null && year.length() > 0);

                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The url is appended only when hasUrl agrees, while the no-title branch below
                // checks the uri string directly.
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
            nowPlayingText = title;
        }
        return (nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "");
    }

    private void setAsWithStoragePermission(int type, int position) {
        // The request is stored first so that the dialog callbacks and onRequestPermissionsResult
        // can pick it up after the asynchronous permission prompt.
        pendingRingtoneType = type;
        pendingTrackPosition = position;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the user first sees an explanation dialog;
            // OK then asks for the permission and cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // The request code is the pending menu group (1 to 3), which
                                    // onRequestPermissionsResult maps back to a RingtoneManager
                                    // type.
                                    ActivityCompat.requestPermissions(
                                        Audio131254.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRingtoneType
                                    );
                                }
                                break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                {
                                    pendingRingtoneType = -1;
                                    pendingTrackPosition = -1;
                                }
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingTrackPosition = -1;
                        }
                    }
                );
            } else {
                // Without a rationale the permission is requested at once, again using the menu
                // group as the request code.
                ActivityCompat.requestPermissions(
                    Audio131254.this,
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type
                );
            }
        } else {
            // Menu group 3 (alarm) maps to ringtone type 4.
            switch (type) {
                case 1:
                setItemAs(position, RingtoneManager.TYPE_RINGTONE);
                break;

                case 2:
                setItemAs(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

                case 3:
                setItemAs(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            // With the permission already held the work is done here, so the pending request is
            // cleared straight away.
            pendingRingtoneType = -1;
            pendingTrackPosition = -1;
        }
    }

    private void requestPlaylistLoad(long maxAgeMilliseconds) {
        // Asks the playlist manager service to load the saved JSON playlist; it reports back
        // through the broadcasts handled by PlaylistManagerReceiver. onCreate passes 0 as the age
        // limit when a track info dialog is involved and one day otherwise.
        Intent loadIntent = new Intent("com.talvalia.anna.tamer.hossny2018.Audio131254.PlaylistManager.action.LOAD", null, this, Audio131254_PlaylistManager.class);
        loadIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME", "Audio131254_playlist.json");
        loadIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    void showTrackInfoDialog(final AudioItem item, final StreamStatus trackInfo) {
        // Clearing these first means a later onSaveInstanceState no longer records a fetch in
        // progress.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            // The dialog work is posted to the main thread, so this can be called from the fetch
            // tasks' callbacks.
            mainHandler.post(new Runnable() {
                public void run() {
                    // Drops the progress dialog entirely, so the next GET_TRACK_INFO_DIALOG
                    // request builds a fresh one.
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    // Stream details are only added for a real status; the empty status is
                    // recognised by comparing with the object that StreamStatus.empty() returns.
                    if (trackInfo != null && trackInfo != StreamStatus.empty()) {
                        final String lineEnding = System.getProperty("line.separator");

                        String streamTitle = trackInfo.getStreamTitle();
                        if (streamTitle.length() > 0) {
                            // A non-empty stream title is placed under the item title after a
                            // blank line.
                            trackInfoTitle = item.title + lineEnding + lineEnding + streamTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online; the remaining lines list current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, one per
                        // line.
                        trackInfoShoutcast = (trackInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineEnding +
                                             getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineEnding +
                                             getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineEnding +
                                             getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineEnding +
                                             getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank at this point, so onPrepareDialog
                    // hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Marks the dialog as open before showing it so onPrepareDialog fills it and a
                    // rotation restores it.
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);
                    Audio131254.this.isNewErrorHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        // Request codes 1 to 3 come from setAsWithStoragePermission and stand for ringtone,
        // notification and alarm. An empty grantResults array, as when the prompt is dismissed, is
        // treated as denied.
        switch (requestCode) {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        // The pending request is cleared whatever the outcome, including request codes handled by
        // the base class.
        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the button argument; dismissing
        // with back goes to cancelListener instead.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while the service plays and is playing this activity's playlist; in
        // every other case the play button is shown.
        boolean show = playing && isPlayingThisPlaylist();

        // Buttons are looked up lazily because the controls come from a ViewStub that may not have
        // inflated.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewErrorHtml(String html) {
        // True for any non-null string that differs from lastErrorHtml; null gives false.
        return (html != null && !html.equals(lastErrorHtml));
    }

    private void requestWriteSettingsPermission(int type, int position) {
        // Stored first so onActivityResult can resume the request once the user returns from the
        // settings screen.
        pendingRingtoneType = type;
        pendingTrackPosition = position;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // Opens the system screen where the user grants this package
                            // permission to modify system settings; the result comes back to
                            // onActivityResult under code 50.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.talvalia.anna.tamer.hossny2018"));
                            startActivityForResult(intent, 50);
                        }
                        break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            pendingRingtoneType = -1;
                            pendingTrackPosition = -1;
                        }
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackPosition = -1;
                }
            }
        );
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up on first use and cached.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The share item is forced into the toolbar with its icon; otherwise it is removed from
        // the menu.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the playlist is expandable. A refresh requested
        // before the menu existed is shown now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private void showToast(String message) {
        // Null or empty messages are ignored; the mode setters pass null from the options menu, so
        // those changes stay silent.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // The toast is created once with empty text and then reused by changing its text.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        // Looked up lazily and cached, like the current time view.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Connection to the playback service, bound from onStart and from playTrackAt and unbound in
     * onStop.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iservice) {
            ServiceBinder binder = (ServiceBinder)iservice;
            // The service instance is read from the binder's serviceRef; the code below assumes it
            // is non-null.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // If the service is already paused when the activity reconnects, the time display
            // starts blinking at once.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                // An empty service is given this playlist without autoplay. When the service
                // already holds the same list, the activity adopts the service's instance so both
                // share one current index and player state, and the adapter is pointed at it.
                if (playingPlaylist == null || playingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(playingPlaylist)) {
                    playlist = playingPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playingPlaylist);
                    }
                }

                // A pending refresh starts track 0 as soon as the service is there.
                if (needsPlaylistRefresh) {
                    playTrackAt(0);
                    needsPlaylistRefresh = false;
                }
            }
            // Icons follow the stored modes, not the service's.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Dialogs are created once by the framework and then cached; onPrepareDialog fills them
        // each time they are shown.
        switch (id) {
            case TRACK_INFO_DIALOG:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Closing by OK or cancel clears the flag, so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .create();
            }
            break;

            case GET_TRACK_INFO_DIALOG:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog so the
                // next request builds a new one; with no task running, cancelling does nothing
                // extra.
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(GET_TRACK_INFO_DIALOG);
                            }
                        }
                    }
                );
            }
            break;

            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded here; after a restart an expanded playlist is
        // expanded again and a saved one is loaded with a one-day age limit (1440 × 60 × 1000 =
        // 86,400,000 ms).
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio131254_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(1440 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // The playlist is written to file unless the manager service is already saving or
            // expanding.
            if (!Audio131254_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }
        // A running cache sync is cancelled so its result is not applied after the services are
        // unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        blinkTask.stop();
        // The playback service is unbound when bound or when a bind is still pending; both flags
        // are then reset so onStart binds again.
        if (serviceBound || serviceBindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        // Every onStart binds the cache service, so every onStop unbinds it.
        unbindService(cacheServiceConnection);
        audioCacheService = null;
        // Each receiver is unregistered and nulled so onStart registers a fresh one.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes updateSeekBar and setTrackTitle look them up again, and makes
        // updateSeekBar re-copy the title from the service.
        trackTitleView = null;
        seekBar = null;

        // The refresh action is collapsed; a manager still expanding is picked up again in
        // onCreate through isExpanding.
        hideRefreshAction();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the item being fetched lets onCreate see that a track info fetch was interrupted.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open; otherwise the last
        // stored value is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio131254_activity_title);

        // The controls layout is inflated into the stub; if inflating yields nothing the stub is
        // hidden.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the music_controls layout gives its own root, which
            // onToolbarSwatchReady looks up later.
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Each control registers this activity as its listener; onClick tells them apart by view
        // id, and any control missing from the layout is skipped.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The row list is set up before any playlist exists; refreshPlaylistAdapter attaches the
        // adapter later.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameResId(this);
        }

        boolean isGettingTrackInfo = false;
        // Restores dialog contents, status text and the refresh-action flags saved in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                isGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsPlaylistRefresh = false;

        // If the manager service is not already loading or expanding, this decides afresh: an
        // expandable playlist gets a refresh action and a load request, while a plain one is built
        // at once from the resource arrays and attached to the list.
        if (!Audio131254_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio131254_track_types, R.array.Audio131254_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Age limit 0 when a track info dialog was showing or being fetched, otherwise one
                // day (1440 × 60 × 1000 = 86,400,000 ms).
                requestPlaylistLoad(showingTrackInfo || isGettingTrackInfo ? 0 : 1440 * 60 * 1000);
            } else {
                Playlist.Builder expander = new Playlist.Builder(this);
                // The same tag is used by expandPlaylist.
                expander.tag = "Audio131254/playlist_590947_605300_131254";
                Playlist.Builder trackExpander = expander.withTracks(this, R.array.Audio131254_track_files, R.array.Audio131254_track_titles, R.array.Audio131254_track_descriptions, R.array.Audio131254_track_types);
                trackExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                // The playlist starts with the modes stored in preferences and records this class
                // as its owner.
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClass = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy, its broadcasts will deliver the playlist; a fresh start
            // still has to work out the expandable and refresh flags, which are otherwise restored
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio131254_track_types, R.array.Audio131254_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the refresh action, deferred through startProgressPending
            // if the menu is not built yet.
            if (Audio131254_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For the info dialog each section (heading, divider line and text) is shown only when its
        // text is non-empty and hidden otherwise; the title falls back to a "no title" string.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll is applied in a posted runnable so it runs after
                            // the dialog has been laid out; the scroll is restored only when a
                            // description is shown.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(
                                    new Runnable() {
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                                );
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG) {
            // The fetch method depends on the item: live streams query stream metadata from the
            // uri, bundled assets are read through an asset file descriptor, and anything else is
            // read as a file from its uri. Each task reports to a listener that receives this
            // activity and the item.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // A live stream whose uri equals lastErrorHtml is not queried again; the
                    // dialog is shown with an empty status straight away.
                    if (isNewErrorHtml(item.uri)) {
                        pendingTrackItem = item;
                        Audio131254Closure16 listener = new Audio131254Closure16(this, item);
                        MetadataTask metadataTask = new MetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        showTrackInfoDialog(item, StreamStatus.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    Audio131254Closure17 localAssetListener = new Audio131254Closure17(this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(localAssetListener);
                        trackInfoTask = assetTask;
                        try {
                            String url = item.uri;
                            // The asset path is the playlist folder plus "/" plus the uri, with a
                            // fixed folder used when there is no playlist. Example: folder "music"
                            // and uri "a.mp3" give "music/a.mp3"; an empty folder gives "a.mp3".
                            String path = (playlist != null ? playlist.folder : "Audio131254");
                            if (path != null && !"".equals(path)) {
                                path += "/" + url;
                            } else {
                                path = url;
                            }
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Audio131254Closure18(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(localAssetListener);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(item.uri);
                    }
                }
            } else {
                // With no item to fetch, a runnable is posted to the main thread instead of
                // starting a task.
                if (mainHandler != null) {
                    mainHandler.post(new Audio131254Closure19(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                MenuItem menuItem = null;
                // Checks the submenu entries that match the stored shuffle and repeat modes each
                // time the menu opens; unknown modes check the off entry.
                switch (getShuffleMode()) {
                    case SHUFFLE:
                        menuItem = submenu.findItem(R.id.shuffle_mode_on);
                    break;
                    case SEQUENTIAL:
                    default:
                        menuItem = submenu.findItem(R.id.shuffle_mode_off);
                    break;
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                MenuItem menuItem = null;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        menuItem = submenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        menuItem = submenu.findItem(R.id.repeat_mode_all);
                        break;
                    case OFF:
                    default:
                        menuItem = submenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores scroll position, player state and current track in preferences each time the
        // activity leaves the foreground.
        savePlaylistState();
        isRetaining = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the framework asks for non-configuration state, and reset in the next onPause.
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The two flags keep the playback service from being bound twice; the bind intent carries
        // the START action and player type 0.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;

            Intent bindIntent = new Intent("com.talvalia.anna.tamer.hossny2018.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvalia.anna.tamer.hossny2018.broadcast.STATE_CHANGED");
            filter.addAction("com.talvalia.anna.tamer.hossny2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talvalia.anna.tamer.hossny2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.talvalia.anna.tamer.hossny2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.talvalia.anna.tamer.hossny2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Playback broadcasts are accepted only from senders holding the given permission
                // string.
                registerReceiver(audioServiceReceiver, filter, "com.talvalia.anna.tamer.hossny2018.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.talvalia.anna.tamer.hossny2018.Audio131254.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.talvalia.anna.tamer.hossny2018.Audio131254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.talvalia.anna.tamer.hossny2018.Audio131254.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.talvalia.anna.tamer.hossny2018.Audio131254.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.talvalia.anna.tamer.hossny2018.Audio131254.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Refreshes the controls from whatever service reference is still held; the connection
        // callback refreshes them again once it connects.
        updateSeekBar();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int themeColor) {
        // -1 means no swatch color; the background is left alone but theme colors are still
        // applied from themeColor.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            // The adapter is created once with this activity as its listeners; later calls only
            // swap its playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio131254));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scrolls to the first fully visible row saved by savePlaylistState, or to the top
            // when none was saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int scrollIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollIndex);
                }
            }

            // A pending refresh starts track 0 only if the service is stopped, or paused on a
            // different playlist; the flag is cleared either way once the service is there.
            if (needsPlaylistRefresh && playlist != null && audioService != null) {
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrackAt(0);
                }
                needsPlaylistRefresh = false;
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache service's records with the files on disk and with live playback,
     * returning whether any record changed so the list is redrawn. It reads everything through
     * activity, which has to be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio131254 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    AudioItem audio = null;
                    // When the service plays another list, an empty item stands in for the current
                    // track, so the match below uses that.
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (playingThis) {
                        audio = activity.audioService.getCurrentItem();
                    } else {
                        audio = AudioItem.empty();
                    }

                    // The loop checks for cancellation before each item, so onStop can stop it
                    // part way.
                    for (int i = 0, count = activity.playlist.size(); i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String url = item.uri;

                            boolean matches = item.isSameTrack(audio);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // A record marked downloaded whose file is missing, or any
                                    // downloaded record while caching is disabled, is unmarked.
                                    // Example: cache on but the file was deleted, so
                                    // setDownloaded(url, false) and changed becomes true.
                                    boolean fileExists = (cacheEnabled && activity.audioCacheService != null && url != null && url.length() > 0 && new File(activity.audioCacheService.getFilePath(url)).exists());

                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items that can be downloaded and
                                // are not live are requested; a record still marked playing or
                                // streaming is set to stopped unless it is the service's current
                                // track on this list.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playingThis || !matches) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: streaming or playing
                            // while it plays, paused while paused.
                            if (playingThis && matches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded-file check is done.
                    for (int i = 0, count = activity.playlist.size(); i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = (cacheEnabled && activity.audioCacheService != null && url != null && url.length() > 0 && new File(activity.audioCacheService.getFilePath(url)).exists());

                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object o) {
            // The result is the Boolean from doInBackground; a cancelled task or a missing list
            // leaves the rows as they are.
            Boolean changed = (Boolean)o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    {
                        // Play hands this playlist to the service and asks it to play the
                        // playlist's current index, or index 0 with no playlist; nothing happens
                        // while the service is unbound.
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                            int index = 0;
                            if (playlist != null) {
                                index = playlist.currentIndex();
                            }
                            intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.TRACK_INDEX", index);
                            intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.PLAYER_TYPE", 0);
                            startService(intent);
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case R.id.pause:
                    {
                        if (audioService != null) {
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case R.id.stop:
                    {
                        if (audioService != null) {
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case R.id.prev:
                    {
                        // While the service plays this list, previous and next go to the service;
                        // otherwise only the local playlist cursor moves and the rows are redrawn.
                        if (isPlayingThisPlaylist()) {
                            Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                            startService(intent);
                        } else {
                            if (playlist != null) {
                                playlist.previous();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case R.id.next:
                    {
                        if (isPlayingThisPlaylist()) {
                            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                            startService(intent);
                        } else {
                            if (playlist != null) {
                                playlist.advance(Playlist.AdvanceMode.MANUAL);
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    {
                        // The shuffle button toggles between sequential and shuffle and shows a
                        // toast naming the new state.
                        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on)
                            );
                        } else {
                            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off)
                            );
                        }
                    }
                    break;

                case R.id.indicator_repeat:
                    {
                        // The repeat button cycles OFF, then one track, then all tracks, then back
                        // to OFF.
                        switch (getRepeatMode()) {
                            case OFF:
                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song)
                                );
                                break;

                            case ONE_TRACK:
                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs)
                                );
                                break;

                            case ALL_TRACKS:
                                setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off)
                                );
                                break;

                            default:
                                break;
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    private void applyThemeColors(int defaultColor) {
        // -1 takes the accent from the toolbar theme, leaving the previous accent when the theme
        // attribute is missing; any other value is used as the accent directly.
        if (defaultColor == -1) {
            int toolbarThemeAttrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttrId != 0) {
                this.accentColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, toolbarThemeAttrId));
            }
        } else {
            this.accentColor = defaultColor;
        }

        // The icon color starts equal to the accent and becomes the theme's inactive variant of it
        // when a toolbar theme is available.
        this.iconColor = this.accentColor;

        int toolbarThemeAttrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttrId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeAttrId);
            this.iconColor = ThemeUtils.getInactiveColor(themedContext, this.accentColor);
        }

        // Transport buttons and time labels use the accent; the shuffle and repeat indicators
        // start with the inactive color and are retinted by their update methods.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // False when either side is missing; otherwise defers to Playlist.isSameAs.
        boolean status = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            status = playlist.isSameAs(servicePlaylist);
        }
        return status;
    }

    private void setItemAs(final int trackPosition, final int ringtoneType) {
        // External storage must be mounted. Live streams and ringtones on devices without
        // telephony are refused with a toast; otherwise SetRingtoneService is started with the
        // item, the playlist folder and the RingtoneManager type, and reports back through the
        // broadcasts SetRingtoneReceiver listens for.
        String extStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range or -1 position gives no item and the "could not get selected
                // item" toast.
                if (playlist.isValidIndex(trackPosition)) {
                    item = playlist.itemAt(trackPosition);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.AUDIO_ITEM", item);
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
        }
    }

    // Hands the loaded playlist to the service, carrying over the playing position when it is the same list.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens until both the service and the loaded list exist; a service with no
        // playlist is simply given the loaded one.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Index recovery is skipped when the service's list equals the activity's; if the
                // service plays some unrelated list it is left untouched and keeps that list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int playingIndex = servicePlaylist.currentIndex();
                    // The service list's index is trusted only when it points at the service's
                    // current track; otherwise the track is looked up in the loaded list by item,
                    // then by uri, and -1 means it was not found.
                    if (playingIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.itemAt(playingIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            playingIndex = loadedPlaylist.indexOf(playingItem);
                            if (playingIndex == -1) {
                                playingIndex = loadedPlaylist.indexOf(playingItem.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the loaded list's own
                    // current index unchanged.
                    if (loadedPlaylist.isValidIndex(playingIndex)) {
                        loadedPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The loaded list takes over the service's playback state before it replaces the
                // service's list.
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Loaded and expanded playlists are handled the same way: adopt the manager's current
            // playlist, keep the stored shuffle and repeat modes, sync it to the service, refresh
            // the list and icons. A loaded one is also written back to file, and its paused state
            // restarts the blink.
            if ("com.talvalia.anna.tamer.hossny2018.Audio131254.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingThis = true;
                // playingThis is worked out against the old playlist before it is replaced: false
                // when there is no service or the service holds a different list, true when the
                // service holds this list or none.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playingThis = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio131254_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylistToFile();
                    if (playingThis) {
                        // Only a service that was playing the old list is handed the new one here.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.talvalia.anna.tamer.hossny2018.Audio131254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the resource tracks are expanded from
                // scratch.
                expandPlaylist();
            } else if ("com.talvalia.anna.tamer.hossny2018.Audio131254.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThis = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playingThis = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio131254_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh action is collapsed whether or not a playlist came back.
                hideRefreshAction();
            } else if ("com.talvalia.anna.tamer.hossny2018.Audio131254.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.talvalia.anna.tamer.hossny2018.Audio131254.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // STATUS holds a PlaylistStatus name; only a failed expansion needs handling,
                    // which stops the refresh action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    private void playTrackAt(int trackPosition) {
        // The index is set on the playlist first, but the item is fetched through the adapter at
        // the same position.
        if (playlist != null) {
            playlist.setCurrentIndex(trackPosition);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(trackPosition);
        }
        // Playback needs both an item and the service; the service gets this playlist and a play
        // intent with TRACK_INDEX.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.TRACK_INDEX", trackPosition);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar copy the new track title
            // from the service.
            trackTitleView = null;
            // When the service is not bound yet, it is bound with the same play intent and
            // updateSeekBar runs from the connection callback instead.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.talvalia.anna.tamer.hossny2018.Audio131254.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio131254_PlaylistManager.class);
        // The manager's current playlist is set to a fresh, empty builder playlist with the stored
        // modes before the intent is sent; the expanded list is read back from the manager in
        // PlaylistManagerReceiver.
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.tag = "Audio131254/playlist_590947_605300_131254";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio131254_PlaylistManager.setCurrentPlaylist(expander.build());
        // The manager receives the resource array ids for files, titles, descriptions and types,
        // plus the JSON filename and a request to save once expanded.
        intent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio131254_track_files);
        intent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio131254_track_titles);
        intent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio131254_track_descriptions);
        intent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio131254_track_types);
        intent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME", "Audio131254_playlist.json");
        intent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the refresh action until the manager reports PLAYLIST_EXPANDED or ERROR_EXPANDING.
        showRefreshAction();
    }

    private String getTypeLabel(int typeInt) {
        String typeLabel = "";
        // Maps a RingtoneManager type to its label for toasts; any other type throws
        // IllegalArgumentException.
        switch (typeInt) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + typeInt);
        }
        return typeLabel;
    }

    private void setTrackTitle(String message) {
        // The text is recorded before the view lookup, so it is saved across recreation even when
        // the title view is missing.
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // The first fully visible row is saved, or 0 when no row is fully visible.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (playlist != null) {
                        // With a playlist, its player state name and current index are saved too;
                        // commit writes synchronously.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        // Mode preferences live in a named file shared by name with any other code that opens it,
        // unlike the activity-private file used for the list position. The stored name must match
        // a RepeatMode constant; OFF is the default.
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.tamer.hossny2018.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        // The fallbacks apply in order: the playlist's mode, then the service's, then OFF.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.tamer.hossny2018.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // Same scheme as getRepeatMode, stored under PLAYLIST_MODE with SEQUENTIAL as the
            // default.
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iservice) {
            ServiceBinder binder = (ServiceBinder)iservice;
            // The cache service instance is read from the binder's serviceRef, and the service is
            // switched to this activity's own cache file.
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchCache("Audio131254_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and cacheBinding are cleared here; onStop clears
            // audioCacheService.
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTask = new BlinkTimer(
        new Runnable() {
            public final void run() {
                // Nothing blinks until setCurrentTimeText has looked up the view; each tick shows
                // or hides it and flips the phase.
                if (currentTimeView != null) {
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        }
    );

    /**
     * Refreshes the seek bar and current time, and re-posts itself every 1000 ms while the service
     * is playing; the chain ends once playback stops or the seek bar is dropped in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, and the time shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void updateSeekBar() {
        // The seek bar is looked up again on every call and is enabled only while the service
        // plays this playlist.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // With a track, the bar's maximum is the service's duration and its progress is
                // the current position; the title is copied from the service only when the title
                // view is not cached. A -1 position or duration shows "0:00".
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // The progress loop starts only while playing; pausing lets it end by itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags are acted on; the service seeks only while it plays this list,
                // but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
                );
                // Play or pause visibility follows the service state each time the bar is
                // refreshed.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            // Expands the refresh item's action view, and clears the deferred flag now that the
            // request is served.
            refreshMenuItem.expandActionView();
            startProgressPending = false;
        } else {
            // The menu is not ready yet; show it once it is created.
            startProgressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        // The deferred flag is cleared even when the menu does not exist yet, so a later
        // onCreateOptionsMenu will not show the action.
        startProgressPending = false;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist.
            if (isPlayingThisPlaylist()) {
                if ("com.talvalia.anna.tamer.hossny2018.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.talvalia.anna.tamer.hossny2018.extra.STATE");
                    intent.getIntExtra("com.talvalia.anna.tamer.hossny2018.extra.PLAYER_TYPE", 0);
                    // The STATE extra has to hold the name of a PlaybackState constant, because
                    // the name is turned into the enum directly.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Preparing shows the service's track title, switches to the pause button,
                        // stops the blink and resets the time to "0:00".
                        case Preparing:
                            {
                                if (audioService != null) {
                                    setTrackTitle(audioService.getTrackTitle());
                                }
                                updatePlayPauseButtons(true);
                                if (blinkTask != null && currentTimeView != null) {
                                    blinkTask.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                                if (seekBar != null) {
                                    seekBar.setProgress(0);
                                }
                                setCurrentTimeText("0:00");
                            }
                            break;
                        case Stopped:
                            {
                                if (seekBar == null) {
                                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                                }
                                if (seekBar != null) {
                                    seekBar.setProgress(0);
                                }
                                setCurrentTimeText("0:00");
                                updatePlayPauseButtons(false);
                                if (blinkTask != null && currentTimeView != null) {
                                    blinkTask.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                                // On stop the title is cleared unless it already shows the
                                // no-track text.
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        case Playing:
                            {
                                // Playing refreshes the seek bar, which also restarts the progress
                                // loop, and stops the blink.
                                updateSeekBar();
                                updatePlayPauseButtons(true);
                                if (blinkTask != null && currentTimeView != null) {
                                    blinkTask.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused shows the play button and starts the time blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so they show the current track's
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.talvalia.anna.tamer.hossny2018.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.talvalia.anna.tamer.hossny2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.talvalia.anna.tamer.hossny2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text means no track; otherwise the text is blanked while the service
                    // is stopped, unless the title already shows the no-track text.
                    String nowPlayingText = intent.getStringExtra("com.talvalia.anna.tamer.hossny2018.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.talvalia.anna.tamer.hossny2018.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.talvalia.anna.tamer.hossny2018.broadcast.ERROR".equals(action)) {
                    // An error message replaces the track title.
                    String errorMessage = intent.getStringExtra("com.talvalia.anna.tamer.hossny2018.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The new mode is pushed to the service and the playlist, shown on the icon and stored
        // under REPEAT_MODE; a toast appears only when a message is given.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.tamer.hossny2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Turning shuffle on reorders the local playlist right away.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = true;
                if (playlist != null) {
                    // The service's playlist is not shuffled again when it matches the source of
                    // the local playlist, which has just been shuffled.
                    shouldShuffle = !servicePlaylist.matchesSource(playlist);
                }
                if (shouldShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.tamer.hossny2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The new mode is stored under PLAYLIST_MODE, where getShuffleMode reads it first.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            // Shuffle on keeps the current drawable and tints it with the accent; sequential and
            // any other mode reset the drawable and use the inactive color.
            switch (mode) {
                case SEQUENTIAL:
                    Drawable icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIcon.setImageDrawable(icon);
                    shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIcon.setImageDrawable(icon);
                    shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            // OFF uses the plain repeat icon with the inactive color; one track uses the
            // repeat-one icon and all tracks the plain icon, both tinted with the accent.
            switch (mode) {
                case OFF:
                    Drawable icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIcon.setImageDrawable(icon);
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIcon.setImageDrawable(icon);
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIcon.setImageDrawable(icon);
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIcon.setImageDrawable(icon);
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void savePlaylistToFile() {
        // The manager saves whatever is set as its current playlist, so the playlist is set before
        // the service starts.
        Intent saveIntent = new Intent("com.talvalia.anna.tamer.hossny2018.Audio131254.PlaylistManager.action.SAVE", null, this, Audio131254_PlaylistManager.class);
        saveIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME", "Audio131254_playlist.json");
        Audio131254_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
}

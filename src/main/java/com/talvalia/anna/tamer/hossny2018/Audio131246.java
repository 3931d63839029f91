package com.talvalia.anna.tamer.hossny2018;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.text.format.DateUtils;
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

//
// Download and play selected podcast tracks.
//
public class Audio131246 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener, View.OnClickListener
{
    //
    // Local classes
    //

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Dispatches playback broadcasts by action, but only while the service's playlist is this
         * activity's playlist, so playback started from another list never changes these controls.
         * STATE_CHANGED adjusts buttons, blinking and the seek bar and then redraws every row;
         * POSITION_CHANGED moves the seek bar and time; NOW_PLAYING_TEXT_CHANGED replaces the
         * title; ERROR puts the message in the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore notifications for other playlists
            if(Audio131246.this.isPlayingThisPlaylist()) {
                if("com.talvalia.anna.tamer.hossny2018.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.talvalia.anna.tamer.hossny2018.extra.STATE");
                    intent.getIntExtra("com.talvalia.anna.tamer.hossny2018.extra.PLAYER_TYPE", 0);
                    // Enum valueOf throws when the state extra is missing or is not a
                    // PlaybackState name, so the sender must always include a valid state name
                    // with this action.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // The play button toggles to the pause button while playing
                        case Playing: {
                            // updateSeekBar re-reads duration and position from the service and
                            // restarts the once-a-second progress updater, which only keeps
                            // rescheduling itself while the service reports it is playing.
                            updateSeekBar();
                            Audio131246.this.updatePlayPauseButtons(true);
                            Audio131246.this.stopBlinking();
                        }
                        break;

                        // The service title is shown as soon as a track starts preparing, and the
                        // time is reset to 0:00 so the previous track's position does not stay on
                        // screen while the new one loads.
                        case Preparing: {
                            if (Audio131246.this.audioService != null) {
                                Audio131246.this.setTitleText(Audio131246.this.audioService.getTrackTitle());
                            }
                            Audio131246.this.updatePlayPauseButtons(true);
                            // Stop blinking while preparing
                            Audio131246.this.stopBlinking();
                            // Clear the seek bar
                            if (Audio131246.this.seekBar != null) {
                                Audio131246.this.seekBar.setProgress(0);
                            }
                            Audio131246.this.setCurrentTime("0:00");
                        }
                        break;

                        // toggle back to play button
                        case Paused: {
                            Audio131246.this.updatePlayPauseButtons(false);
                            // Start blinking while paused
                            Audio131246.this.startBlinking();
                        }
                        break;

                        // toggle back to play button and clear out the seek bar
                        case Stopped: {
                            // resetSeekBar looks the seek bar up again if onStop cleared the
                            // field, so the reset still reaches the view.
                            Audio131246.this.resetSeekBar();

                            Audio131246.this.updatePlayPauseButtons(false);
                            Audio131246.this.stopBlinking();
                            // Clear the title only if we had earlier set an
                            // error message
                            if(Audio131246.this.statusText != null && !Audio131246.this.statusText.equals(getString(R.string.no_track))) {
                                // Example: an ERROR broadcast set statusText to an error message;
                                // a later stop blanks the title. If statusText is exactly the
                                // no-track string it is left showing.
                                Audio131246.this.setTitleText("");
                            }
                        }
                        break;

                        default:
                        break;
                    }
                    // Update the backgrounds of the rows as well as play button state
                    RecyclerView.Adapter adapter = Audio131246.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.talvalia.anna.tamer.hossny2018.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio131246.this.seekBar != null) {
                        // The position is in the same units as the seek bar maximum, which
                        // updateSeekBar sets from the service's duration, so both are read as the
                        // same scale.
                        int seekPosition = intent.getIntExtra("com.talvalia.anna.tamer.hossny2018.extra.SEEK_POSITION", 0);
                        Audio131246.this.seekBar.setProgress(seekPosition);
                        Audio131246.this.setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if("com.talvalia.anna.tamer.hossny2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // A missing or empty text is replaced by the no-track string. A real text is
                    // blanked instead when the service is stopped and the title currently shows
                    // anything other than the no-track string, so a stopped player does not pick
                    // up new track text over an earlier message.
                    String text = intent.getStringExtra("com.talvalia.anna.tamer.hossny2018.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if(Audio131246.this.audioService != null && Audio131246.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio131246.this.statusText != null && !Audio131246.this.statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    Audio131246.this.setTitleText(text);
                } else if(!"com.talvalia.anna.tamer.hossny2018.broadcast.TRACK_CHANGED".equals(action)
                        && "com.talvalia.anna.tamer.hossny2018.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED is registered in onStart but gets no handling; only ERROR
                    // reaches this branch, and a broadcast without a message leaves the title
                    // unchanged.
                    String message = intent.getStringExtra("com.talvalia.anna.tamer.hossny2018.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Audio131246.this.setTitleText(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error actions and unregistered in
     * onStop; both actions are accepted without any change to the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither the ringtone-set nor the error broadcast needs any handling here
            if("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED swaps the new list in, restores modes, syncs
     * the service and saves; NOT_LOADED starts an expansion from the track resources; EXPANDED
     * swaps the list in and hides the refresh spinner; ERROR hides the spinner only for an
     * expansion failure. SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.talvalia.anna.tamer.hossny2018.Audio131246.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before this.playlist is replaced, because isSameAs must compare the
                // service's list with the old list: the service is switched to the new list only
                // when it holds no list or holds this activity's previous one.
                boolean needToSyncServicePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(Audio131246.this.playlist));
                // The modes are read before the swap and written onto the loaded list, so the
                // user's shuffle and repeat choice (preferences first) survives a reload instead
                // of taking whatever the saved file held.
                Playlist.RepeatMode repeatMode = Audio131246.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio131246.this.getShuffleMode();
                Playlist newPlaylist = Audio131246_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    Audio131246.this.playlist = newPlaylist;
                    Audio131246.this.playlist.repeatMode = repeatMode;
                    Audio131246.this.playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track index and playback state over to the new
                    // list before the list is drawn, so the highlighted row stays on the track
                    // that is playing.
                    Audio131246.this.alignPlaylistToService(Audio131246.this.playlist);
                    Audio131246.this.refreshList();
                    Audio131246.this.updateShuffleIcon(Audio131246.this.getShuffleMode());
                    Audio131246.this.updateRepeatIcon(Audio131246.this.getRepeatMode());
                    // Ensure that the (possibly updated) playlist is saved
                    Audio131246.this.savePlaylist();
                    // startIndex is reset to 0 after every setPlaylist call made in this class.
                    if (needToSyncServicePlaylist) {
                        Audio131246.this.audioService.setPlaylist(Audio131246.this.playlist);
                        Audio131246.this.audioService.startIndex = 0;
                    }
                    // If we're currently playing show play mode
                    Audio131246.this.updateSeekBar();
                    // After a reload the time display resumes blinking when this list is paused,
                    // since the swap does not produce a fresh STATE_CHANGED broadcast.
                    if (Audio131246.this.audioService != null && Audio131246.this.isPlayingThisPlaylist()) {
                        if (Audio131246.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            Audio131246.this.startBlinking();
                        }
                    }
                }
            } else if("com.talvalia.anna.tamer.hossny2018.Audio131246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist came back from the load request, so a fresh one is expanded from the
                // track resources; expandPlaylist also shows the refresh spinner until EXPANDED or
                // ERROR arrives.
                Audio131246.this.expandPlaylist();
            } else if("com.talvalia.anna.tamer.hossny2018.Audio131246.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as the LOADED case, but without savePlaylist, because expandPlaylist
                // asks the manager to save the expanded list itself.
                boolean needToSyncServicePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(Audio131246.this.playlist));
                Playlist.RepeatMode repeatMode = Audio131246.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio131246.this.getShuffleMode();
                Playlist newPlaylist = Audio131246_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    Audio131246.this.playlist = newPlaylist;
                    Audio131246.this.playlist.repeatMode = repeatMode;
                    Audio131246.this.playlist.shuffleMode = shuffleMode;
                    Audio131246.this.alignPlaylistToService(Audio131246.this.playlist);
                    Audio131246.this.refreshList();
                    Audio131246.this.updateShuffleIcon(Audio131246.this.getShuffleMode());
                    Audio131246.this.updateRepeatIcon(Audio131246.this.getRepeatMode());
                    if (needToSyncServicePlaylist) {
                        Audio131246.this.audioService.setPlaylist(Audio131246.this.playlist);
                        Audio131246.this.audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back, so it never stays
                // spinning after an expansion ends.
                Audio131246.this.hideRefreshAction();
            } else if(!"com.talvalia.anna.tamer.hossny2018.Audio131246.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.talvalia.anna.tamer.hossny2018.Audio131246.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches here; its status extra must be a PlaylistStatus
                // name, since valueOf throws for any other string.
                String status = intent.getStringExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Currently we only need to disable a progress indicator if showing
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    // ERROR_EXPANDING is the one status that clears the refresh spinner; every
                    // other status is ignored.
                    switch(playlistStatus) {
                        case ERROR_EXPANDING: {
                            Audio131246.this.hideRefreshAction();
                        }
                        break;
                        default: {
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with the playlist and the service: clears
     * downloaded flags whose file is gone or whose cache is disabled, re-requests queued downloads
     * when auto-download is on, resets stale PLAYING or STREAMING states and marks the current
     * track's state. It returns whether any record changed so onPostExecute redraws the list at
     * most once.
     */
    final class CacheSyncTask extends AsyncTask<Void,AudioItem,Boolean>
    {
        /**
         * Must be assigned before execute; doInBackground dereferences it with no null check and
         * reads the activity's playlist and both service fields from the worker thread.
         */
        Audio131246 activity;

        @Override
        protected final Boolean doInBackground(Void... unused) {
            boolean requestLayout = false;
            // Without a playlist or a bound cache service there is nothing to reconcile and the
            // pass returns false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another list, current becomes AudioItem.empty(), and
                    // every per-item state update below also requires isPlaylistPlaying, so no
                    // item of this list is marked current.
                    boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // isCancelled is checked per item, so the cancel(true) issued in onStop ends
                    // the pass between items rather than after the whole list.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(current);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An item recorded as downloaded must still have its file
                                if (cacheItem.downloaded && !(cacheEnabled && fileCached(activity, uri))) {
                                    // Example: downloaded is true and caching is disabled, so the
                                    // flag is cleared even if the file still exists; with caching
                                    // on, the flag is cleared only when fileCached finds no file
                                    // at the service's path.
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    requestLayout = true;
                                }
                                // Clear playing or streaming states left over on items that
                                // are no longer current
                                CacheItem.CacheState status = cacheItem.state;
                                // A queued item is re-requested only when auto-download is on and
                                // the item is downloadable and not a live stream; the two false
                                // arguments match the plain download command in the context menu.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    // If the item isn't downloaded, queue it
                                    if (item.isDownloadable() && !(item.source.isLive())) {
                                        activity.audioCacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming state left on an item that is not the
                                    // service's current track of this list is reset to STOPPED.
                                    if (!isPlaylistPlaying || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        requestLayout = true;
                                    }
                                }
                            }
                            // Update current playlist item state
                            if (isPlaylistPlaying && isCurrentItem) {
                                // The current item's state is written on every pass while playing
                                // or paused, so requestLayout becomes true even when the stored
                                // state already matched.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        requestLayout = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        requestLayout = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    requestLayout = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the downloaded-flag check runs; play
                    // states are left as they are.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded && !(cacheEnabled && fileCached(activity, uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    requestLayout = true;
                                }
                            }
                        }
                    }
                }
            }
            return requestLayout;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean requestLayout) {
            // A cancelled task never touches the adapter, and onCancelled is empty, so a pass cut
            // short in onStop leaves the list as drawn.
            if (!isCancelled()) {
                if (requestLayout && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    //
    // Local constants
    //

    private static final String PLAYLIST_FILENAME = "Audio131246_playlist.json";

    /**
     * Keys of the instance-state Bundle: onSaveInstanceState writes them and onCreate reads them
     * back, so any rename must be made on both sides.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";

    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";

    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";

    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";

    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";

    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";

    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";

    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

    private static final String LAST_BAD_7HTML_KEY = "LastBad7Html";

    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";

    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";

    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Keys in the activity's private preferences written by savePosition; refreshList reads the
     * list index back to scroll to the saved row.
     */
    private static final String LIST_INDEX_KEY = "listIndex";

    private static final String PLAYER_STATE_KEY = "playerState";

    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Name of the shared preferences file that holds the shuffle and repeat choices under the two
     * keys below; getShuffleMode and getRepeatMode give it precedence over the playlist's modes.
     */
    private static final String ANDROMO_AUDIO_ACTIVITY_KEY = "com.talvalia.anna.tamer.hossny2018.AudioActivity";

    private static final String AUDIO_PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    private static final String AUDIO_REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Managed dialog ids passed to showDialog and dispatched in onCreateDialog and
     * onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO_ID = 2;

    static final int DIALOG_WAITING_TRACK_INFO_ID = 3;

    /**
     * Sound type codes sent to SetRingtoneService and named by soundTypeName. They differ from the
     * request codes 1, 2 and 3 used for the menu groups and permission requests: request code 3
     * (alarm) maps to SET_ALARM_SOUND, whose value is 4.
     */
    private static final int SET_RINGTONE = 1;

    private static final int SET_NOTIFICATION_SOUND = 2;

    private static final int SET_ALARM_SOUND = 4;

    /**
     * Request code for the system write-settings screen started from
     * requestWriteSettingsPermission; onActivityResult acts only on this code.
     */
    private static final int REQUEST_SETTINGS_PERMISSION = 50;

    //
    // Local variables
    //

    @SuppressWarnings("WeakerAccess")
    protected LinearLayoutManager layoutManager;
    /**
     * Created in onCreate without a null check; playTrack, onClick and the receivers read its
     * adapter assuming it exists.
     */
    @SuppressWarnings("WeakerAccess")
    protected RecyclerView recyclerView;

    /**
     * Inflated once in onCreateDialog and reused by onPrepareDialog to fill the dialog and by
     * onSaveInstanceState to read its scroll position.
     */
    private View trackInfoView;
    /**
     * Content of the track info dialog, filled by showTrackInfo and saved and restored through the
     * instance state so a recreated activity reopens the dialog with the same text and scroll
     * offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; non-null while the waiting dialog is up, saved under
     * GETTING_TRACK_INFO_KEY so onCreate knows a fetch was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Running background fetch for track info; cancelled when the waiting dialog is cancelled and
     * in onDestroy, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri for which hasNewHtml returns false, so track info for that live stream skips the
     * metadata fetch; volatile so a write on one thread is visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * After the playback service connects this may become the very object the service holds, so
     * changes made here are then seen by the service too.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheServiceHolder cacheBinding;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private int toolbarColor;

    /**
     * -1 means not yet resolved; onCreate resolves it once and the share commands use it for the
     * fallback text.
     */
    int appNameId = -1;

    /**
     * Cancelled and cleared in onStop so no pass keeps running against a stopped activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Together with pendingItemId, remembers which sound command (request code 1, 2 or 3) and
     * which row are waiting on permission dialogs; -1 means nothing pending, and both are reset
     * after every outcome.
     */
    private int pendingRequestCode = -1;

    private int pendingItemId = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Starting values only; applyThemeColors replaces both in onCreate and again when the toolbar
     * swatch arrives.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * serviceBound is set in onServiceConnected; serviceBindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is pending.
     * onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    private boolean cacheServiceBound;
    private static boolean cacheServiceBoundFlag = true;
    /**
     * Set when the cache service connects and cleared in onStop; every user of it checks for null
     * first.
     */
    private AudioCacheService audioCacheService;

    // Last text shown in the title view
    private String statusText;

    // Playlist command menu settings
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;

    /**
     * showShareMenu adds the share item to each track's context menu; showShareAction keeps the
     * share item in the options menu as an always-shown action.
     */
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * The refresh item found in onCreateOptionsMenu, or null before the menu exists or when
     * refresh is removed; its expanded action view is the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the spinner was asked for while refreshMenuItem was still null;
     * onCreateOptionsMenu shows it once the item exists. It is saved with the instance state.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists.
     */
    private boolean refreshAction;
    /**
     * Whether the playlist comes from the playlist manager rather than being built directly;
     * decides whether onStop saves it and onRestart reloads or expands it.
     */
    private boolean playlistExpandable;

    /**
     * True while the track info dialog is on screen; cleared by its OK and cancel handlers and
     * saved so onCreate can avoid expanding while the dialog is being restored.
     */
    boolean showingTrackInfo;

    /**
     * onCreate always sets this to false; when true, onServiceConnected and refreshList start
     * track 0 and then clear it.
     */
    private boolean startOnConnect;

    /**
     * Flipped on each blink tick; the next tick shows the time view when true and hides it when
     * false.
     */
    private boolean blinkOn = false;

    /**
     * Created while the activity is constructed, so it posts to the main thread; showTrackInfo
     * posts through it so callbacks from background tasks touch views on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Set while a configuration change is retaining state and cleared in the next onPause.
     */
    private boolean configChanging;

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Static, so every instance of this activity shares one reachability checker.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    //
    // Connection to the playback service
    //
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Unwraps the service from the binder, shows its seek state and blinks if paused. If the
        // service already holds a non-empty list that isSameAs this one, the activity adopts the
        // service's object and points the adapter at it; if the service holds no list or an empty
        // one, it receives this activity's list. A different non-empty list in the service is left
        // alone.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio131246.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio131246.this.serviceBound = true;
            Audio131246.this.updateSeekBar();
            if (Audio131246.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio131246.this.startBlinking();
            }
            if (Audio131246.this.playlist != null && Audio131246.this.audioService != null) {
                Playlist servicePlaylist = Audio131246.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Share the service's copy of this playlist
                    if (Audio131246.this.playlist.isSameAs(servicePlaylist)) {
                        // Example: this activity built its list from resources while the service
                        // still holds the same list at current index 3; adopting the service's
                        // object makes the rows show track 3 as current.
                        Audio131246.this.playlist = servicePlaylist;
                        Audio131246.this.audioService.startIndex = 0;
                        Audio131246.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio131246.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service gets this list with autoplay turned off, so connecting alone
                    // does not start a track.
                    Audio131246.this.audioService.setPlaylist(Audio131246.this.playlist);
                    Audio131246.this.audioService.startIndex = 0;
                    Audio131246.this.audioService.setAutoPlay(false);
                }
                // Only acts when a playlist exists; with no playlist yet, the request stays set
                // for refreshList.
                if (Audio131246.this.startOnConnect) {
                    Audio131246.this.playTrack(0);
                    Audio131246.this.startOnConnect = false;
                }
            }
            Audio131246.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio131246.this.serviceBound = false;
        }
    };

    //
    // Connection to the audio cache service
    //
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio131246.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio131246.this.cacheServiceBound = true;
            // Points the cache service at this activity's cache data file before any lookups or
            // downloads use it.
            Audio131246.this.audioCacheService.switchCache("Audio131246_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and the binding holder; audioCacheService itself is cleared in
            // onStop.
            Audio131246.this.cacheServiceBound = false;
            Audio131246.this.cacheBinding = null;
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio131246_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    //
    // Checks whether it is permitted to set an audio file as a system sound on a Marshmallow or
    // later device.
    //
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        // Below Android 6.0 there is no runtime check for changing system settings, so the result
        // is true; from 6.0 on it is whatever Settings.System.canWrite reports for this app.
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this));
    }


    /**
     * A missing telephony manager counts as a phone, so only a device reporting PHONE_TYPE_NONE is
     * treated as having no telephony; that hides the ringtone menu item and makes setAsSound
     * refuse the ringtone type.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }


    /**
     * Expands the refresh item's action view now, or sets refreshPending so onCreateOptionsMenu
     * shows it once the menu has been built.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and always clears the pending request, so a later
     * menu rebuild does not show it again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        refreshPending = false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    //
    // This runnable is used to send updates to the seek slider
    //
    private Runnable progressUpdater = new Runnable() {
        // Copies the service's position to the seek bar and time text once, then posts itself
        // again one second later only while the service is playing, so pause or stop ends the loop
        // until updateSeekBar starts it again.
        @Override
        public void run() {
            if (Audio131246.this.audioService != null) {
                if (Audio131246.this.seekBar != null) {
                    int position = Audio131246.this.audioService.getPosition();
                    // A position of -1 is shown as 0:00 instead of being formatted.
                    if (position != -1) {
                        Audio131246.this.seekBar.setProgress(position);
                        Audio131246.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio131246.this.seekBar.setProgress(position);
                        Audio131246.this.setCurrentTime("0:00");
                    }
                    // Update position every second
                    if (Audio131246.this.audioService.isPlaying()) {
                        Audio131246.this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    //
    // Blinks the current time while paused
    //
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    // Runs on each blink timer tick: the time view alternates between visible and
                    // invisible, and stopBlinking forces it back to visible. Nothing happens until
                    // the time view has been looked up.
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

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the music controls to onClick, sets up the list, restores saved state, then picks how
     * the playlist is obtained: loaded through the playlist manager, built directly from the track
     * resources, or left to a load or expansion already under way. It ends by fixing the volume
     * stream, attaching ads, recording the rotation and applying theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio131246_activity_title);

        // The controls layout is inflated into the stub's place; with NO_ID as the inflated id the
        // inflated root keeps the id given in its own layout instead of taking a new one from the
        // stub.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);     // Preserve generic resource ID
            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null)  {
                // Hide it
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play, pause, previous, next, shuffle and repeat all report to this activity's onClick,
        // which tells them apart by view id.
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

        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }

        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the recycler skip relayout of itself when rows change, which suits the
        // frequent notifyDataSetChanged calls made here.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Determine the app name to use
        if (appNameId == -1) {
            // Resolved once per instance and kept while the activity lives.
            appNameId = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;

        // Restores dialog state, the last title text and the refresh flags; the track info texts
        // come back here and are shown again by onPrepareDialog.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7HTML_KEY);

            // A background task may have been getting track information, in which case
            // the wait dialog gets recreated.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A saved pending item means a fetch was running when the activity was torn down;
            // gettingTrackInfo stops the load below from expanding the playlist.
            gettingTrackInfo = (pendingTrackItem != null);

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            // Restore the title shown before the restart
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTitleText(statusText);
            }
            // Restoring refreshPending lets onCreateOptionsMenu show the spinner again after
            // recreation.
            refreshPending = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            refreshAction = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        // Don't start playing when the service connects
        startOnConnect = false;

        // If no playlist is being loaded, either load the saved playlist (expandable lists)
        // or build the default one from the track resources.
        if (!Audio131246_PlaylistManager.isLoadingOrExpanding(this)) {
            // Three paths: no manager activity and an expandable list loads the saved file; no
            // manager activity and a fixed list builds it here at once; otherwise a load or
            // expansion is already running and its broadcast will deliver the list.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio131246_track_types, R.array.Audio131246_track_files);
            if (playlistExpandable) {
                // The load's age limit is one day (DateUtils.DAY_IN_MILLIS, 86,400,000 ms), or 0
                // while track info is shown or fetched; the value goes to the manager as
                // MAX_AGE_MILLISECS.
                refreshAction = true;
                // Load the latest playlist, and expand if at least 24hrs old. If we've been showing
                // track info, don't expand.
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed playlist is built synchronously from the four track resource arrays,
                // with the same tag, expansion mode and modes that expandPlaylist uses, so both
                // paths produce matching lists.
                Playlist.Builder builder = new Playlist.Builder(this);
                // The tag is also set in expandPlaylist, so the two paths give the same value.
                builder.tag = "Audio131246/playlist_590947_605300_131246";
                builder = builder.withTracks(this, R.array.Audio131246_track_files, R.array.Audio131246_track_titles, R.array.Audio131246_track_descriptions, R.array.Audio131246_track_types);
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                this.playlist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are computed from the resources; after recreation the
            // restored values are kept.
            if (savedInstanceState == null) {
                refreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio131246_track_types, R.array.Audio131246_track_files);
            }
            // The spinner is shown only while the manager is expanding, not while it is merely
            // loading.
            if (Audio131246_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Configure ad view(s) if there are any
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply any theme colors we started with
        applyThemeColors(-1);
    }

    //
    // Colors the music controls, using the toolbar theme's text colors when no color is given.
    //
    private void applyThemeColors(int color) {
        // -1 means take the active color from the toolbar theme; any other value is used as is.
        // The secondary color is the theme's inactive variant of the primary one and colors the
        // shuffle and repeat icons, while the primary color goes to the buttons and texts. Called
        // with -1 from onCreate and with the swatch foreground from onToolbarSwatchReady.
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = color;
        }
        // Defaults to the primary color when the toolbar theme cannot be resolved.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(primaryColor);
        }
    }

    //
    // Shows a dialog containing information about a track, posted to the UI thread.
    //
    void showTrackInfo(final AudioItem item, final StreamStatus info) {
        // Clean up
        trackInfoTask = null;
        // Both are cleared immediately, on the calling thread, so a later onSaveInstanceState no
        // longer records a pending fetch; the view work is posted to the main thread.
        pendingTrackItem = null;

        if (handler != null) {
            // Removes the waiting dialog, fills the track info fields from the item and stream
            // status, and shows the info dialog; onPrepareDialog then copies the fields into the
            // views.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAITING_TRACK_INFO_ID);
                    // Status data is used only when it is neither null nor the
                    // StreamStatus.empty() object.
                    if ((info != null) && (info != StreamStatus.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: title "T" with stream title "S" gives "T", two line separators,
                        // then "S"; an empty stream title leaves just "T".
                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by the platform line separator: online or offline (a
                        // non-zero status means online), current and unique listeners, peak,
                        // maximum and bitrate.
                        trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for every track shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top instead of at the previous track's
                    // offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * OK and Cancel share one click listener that tells them apart by the button code; the cancel
     * listener covers dismissal with back or a tap outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    //
    // Ensures that the app has external storage write permission, which is required for
    // setting an audio file as a system sound, then sets the sound.
    //
    private void ensureStoragePermission(final int requestCode, final int itemId) {
        // The pair is recorded first because the permission result arrives later in
        // onRequestPermissionsResult, which reads pendingItemId. Without permission, either a
        // rationale dialog precedes the system request or the system request is made directly;
        // with permission already granted, the sound is set at once and the pending pair is
        // cleared.
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is read from the field at click time,
                                        // which still holds the value recorded when this method
                                        // was entered.
                                        ActivityCompat.requestPermissions(Audio131246.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    }
                                    break;

                                    default: {
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        }
                );
            } else {
                // The request code 1, 2 or 3 comes back in onRequestPermissionsResult and picks
                // the sound type there.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes map to sound types: 1 ringtone, 2 notification sound, 3 alarm sound;
            // any other code sets nothing but still clears the pending pair.
            switch (requestCode) {
                case 1: {
                    setAsSound(pendingItemId, SET_RINGTONE);
                }
                break;

                case 2: {
                    setAsSound(pendingItemId, SET_NOTIFICATION_SOUND);
                }
                break;

                case 3: {
                    setAsSound(pendingItemId, SET_ALARM_SOUND);
                }
                break;

                default:
                break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    //
    // Asks the user to allow this app to modify system settings.
    //
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        // Records the command, then offers to open the system screen where the user lets this app
        // modify system settings. onActivityResult continues with the storage step if the
        // permission was granted.
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens that screen directly on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.talvalia.anna.tamer.hossny2018"));
                                startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
                            }
                            break;

                            default: {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                }
        );
    }

    //
    // Starts the service that sets the selected track as a ringtone, notification or alarm sound.
    //
    private void setAsSound(int index, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist present, a valid row index,
        // not a live stream, and telephony when a ringtone is asked for. Each failure shows a long
        // toast; only when all pass is SetRingtoneService started with the item, the playlist
        // folder and the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index) ? playlist.itemAt(index) : null);
                if (item != null) {
                    // A live stream has no file to set as a sound, so it is refused with the type
                    // name in the message.
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == SET_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only SET_RINGTONE, SET_NOTIFICATION_SOUND and SET_ALARM_SOUND; any other value, such
     * as the request code 3, throws IllegalArgumentException.
     */
    private String soundTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case SET_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case SET_NOTIFICATION_SOUND:
                name = getString(R.string.notification_sound);
                break;
            case SET_ALARM_SOUND:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Produces "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * One Toast is created and reused, so quickly repeated mode changes replace the shown text
     * instead of queueing separate toasts; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Sends a request to the playlist manager to expand the playlist from the track resources
    private void expandPlaylist()
    {
        // Sends the expand action to the playlist manager, with the application context so the
        // request does not hold on to this activity.
        Intent expandIntent = new Intent("com.talvalia.anna.tamer.hossny2018.Audio131246.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio131246_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.tag = "Audio131246/playlist_590947_605300_131246";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        // A playlist carrying only the tag and modes is handed over through the manager's static
        // slot; the manager receives the track resource ids as extras, so it must read the slot
        // when it handles this intent.
        Audio131246_PlaylistManager.setPlaylist(builder.build());
        expandIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio131246_track_files);
        expandIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio131246_track_titles);
        expandIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio131246_track_descriptions);
        expandIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio131246_track_types);
        expandIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves the expanded list itself, which is why the EXPANDED branch of the
        // receiver does not call savePlaylist.
        expandIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner is shown for the whole expansion and hidden when EXPANDED or an
        // ERROR_EXPANDING status arrives.
        showRefreshAction();
    }

    // Asks the playlist manager to load the saved playlist, expanding it when older than the
    // given age.
    private void startPlaylistLoad(long cutoffMillis)
    {
        // Asks the playlist manager to read the saved file, passing the age limit; the outcome
        // comes back as a LOADED or NOT_LOADED broadcast to PlaylistManagerReceiver.
        Intent loadIntent = new Intent("com.talvalia.anna.tamer.hossny2018.Audio131246.PlaylistManager.action.LOAD", null, this, Audio131246_PlaylistManager.class);
        loadIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.MAX_AGE_MILLISECS", cutoffMillis);
        startService(loadIntent);
    }

    // Asks the playlist manager to save the current playlist
    private void savePlaylist()
    {
        // The save request names the file; the playlist itself travels through the manager's
        // static slot.
        Intent saveIntent = new Intent("com.talvalia.anna.tamer.hossny2018.Audio131246.PlaylistManager.action.SAVE", null, this, Audio131246_PlaylistManager.class);
        saveIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The slot is filled before startService so the manager finds this list when it handles
        // the intent.
        Audio131246_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    //
    // Configures our recycler with the items in the current playlist.
    //
    private void refreshList()
    {
        // Creates the adapter on first use, with this activity as click and menu listener, and
        // later only swaps the adapter's playlist. It then scrolls to the row savePosition stored
        // and honours a pending startOnConnect request.
        if (recyclerView != null) {
            // Any existing adapter is assumed to be a PlaylistAdapter.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio131246));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // Sets the list view position as needed
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            // The saved index defaults to 0, so the first refresh scrolls to the top.
            if (preferences != null) {
                int listIndex = preferences.getInt(LIST_INDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Start music if requested
            if (startOnConnect && (this.playlist != null) && (audioService != null)) {
                boolean isSamePlaylist = this.playlist.isSameAs(audioService.getPlaylist());
                // In Java && binds tighter than ||, so this plays when the service is stopped, or
                // when it is paused on a different list; the request is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
                startOnConnect = false;
            }
        }
    }

    //
    // Adopts the service's current track into a newly loaded playlist and hands it to the service.
    //
    private void alignPlaylistToService(Playlist newPlaylist) {
        // When the service holds a list, Playlist.prepare() runs first. If the service's list is
        // not equal to this activity's current list but isSameAs the new one, the current track
        // index is carried over to the new list; if it isSameAs neither, the method returns
        // without touching the service. The new list then takes the service's playback state and
        // is handed to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service's list has current index 2 and that row is the
                    // service's current item, so the new list also gets index 2. If the index is
                    // -1 or points at another track, the current item is looked up in the new list
                    // by item, then by uri; if it is not found the new list's index is left as it
                    // was.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the playback state lets rows drawn from the new list show playing or
                // paused correctly.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Also reached when the service holds no list at all, so it then receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    //
    // Starts playing the track at the given index through the playback service.
    //
    private void playTrack(int index) {
        // The current index is set even when the service is not bound, so the row is highlighted
        // and the play button later starts from it.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Nothing is sent unless the adapter has an item at the index and the service is bound;
        // recyclerView must already exist.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The service receives the whole list and plays the row given in the TRACK_INDEX
            // extra, with autoplay turned off.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the view reference makes the next updateSeekBar copy the service's track
            // title into the title view.
            titleView = null;
            // The play intent is also used to bind when no connection exists yet; otherwise the
            // seek bar is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Preferences win: a missing key yields OFF. Enum valueOf throws if the stored string is not a
     * RepeatMode name. The playlist's mode, then the service's, then OFF are used only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        // The user's last selection has precedence
        SharedPreferences preferences = getSharedPreferences(ANDROMO_AUDIO_ACTIVITY_KEY, Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(AUDIO_REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }

        // Otherwise use the playlist's mode, then the service's, then OFF
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default for a missing key.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        // The user's last selection has precedence
        SharedPreferences sharedPreferences = getSharedPreferences(ANDROMO_AUDIO_ACTIVITY_KEY, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString(AUDIO_PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Otherwise use the playlist's mode, then the service's, then sequential
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Both icons reflect the modes as read from preferences first.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }


    /**
     * Stores the first fully visible row, with NO_POSITION turned into 0, plus the playlist's
     * player state and current index in the activity's private preferences. Called from onPause
     * and before a manual refresh.
     */
    private void savePosition()
    {
        if (layoutManager != null) {
            int firstComplete = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstComplete == RecyclerView.NO_POSITION) {
                firstComplete = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // Save the position & other state
                    editor.putInt(LIST_INDEX_KEY, firstComplete);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.currentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start so a changed preference takes effect when the user comes back.
        playerType = PodcastPreferences.getPlayerType(this);

        // The playback service is bound once; serviceBindRequested covers the interval before
        // onServiceConnected arrives.
        if (!serviceBound && !serviceBindRequested) {
            // Start and bind the playback service
            serviceBindRequested = true;
            Intent audioIntent = new Intent("com.talvalia.anna.tamer.hossny2018.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start, matching the unbindService call in each
        // onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvalia.anna.tamer.hossny2018.broadcast.STATE_CHANGED");
            filter.addAction("com.talvalia.anna.tamer.hossny2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talvalia.anna.tamer.hossny2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.talvalia.anna.tamer.hossny2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.talvalia.anna.tamer.hossny2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // Registered with a broadcast permission, so only senders holding that permission
                // reach this receiver; the other two receivers carry no such restriction.
                registerReceiver(audioReceiver, filter, "com.talvalia.anna.tamer.hossny2018.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                // Each receiver is created only while its field is null, and onStop nulls the
                // fields, so each start registers exactly one instance.
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvalia.anna.tamer.hossny2018.Audio131246.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talvalia.anna.tamer.hossny2018.Audio131246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talvalia.anna.tamer.hossny2018.Audio131246.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talvalia.anna.tamer.hossny2018.Audio131246.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talvalia.anna.tamer.hossny2018.Audio131246.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the state of any playback already running when the activity comes to the front.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react here. EXPANDED triggers a new expansion and SAVED a load
        // with a one-day age limit; any other manager status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio131246_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll row and player state on every pause.
        savePosition();
        configChanging = false;
    }

    /**
     * Marks that state is being retained for a configuration change before delegating to the base
     * class.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Note that a configuration change is taking place
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache pass, stops blinking, unbinds both services, unregisters the three receivers, drops
     * cached views and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio131246_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) interrupts the worker, and the pass also checks isCancelled per item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        blinkTimer.stop();
        // Unbinds even when only a bind request is outstanding, since that bindService call still
        // has to be matched.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        unbindService(cacheConnection);
        // The cache service reference is cleared here, while audioService stays set until
        // onDestroy.
        audioCacheService = null;

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Both views are looked up again next time; with titleView null the next updateSeekBar
        // rewrites the title from the service.
        titleView = null;
        seekBar = null;

        // Prevents the spinner from still showing when the activity returns.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Clean up background task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // Only the reference is dropped here; unbinding already happened in onStop.
        audioService = null;
    }

    /**
     * Acts only on the write-settings screen. If the permission is now granted and a command is
     * pending, it moves to the storage step; otherwise the pending pair is discarded. Example:
     * alarm on row 5 without settings permission goes requestWriteSettingsPermission(3, 5), back
     * here, ensureStoragePermission(3, 5), then setAsSound(5, SET_ALARM_SOUND).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 set the ringtone, notification or alarm sound for the pending row
     * when the first result is a grant; an empty result or a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, SET_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, SET_NOTIFICATION_SOUND);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, SET_ALARM_SOUND);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, including codes handled by the base
        // class.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    //------------------------------------------------------------------------------
    //
    // PlaylistAdapter.ItemClickListener interface implementation methods
    //
    //------------------------------------------------------------------------------
    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored; any other index starts playback of that row, binding the
        // service if needed.
        if (index >= 0) {
            // Tapping directly on a row starts the playback service
            playTrack(index);
            // Analytics name and title; nothing is reported from here
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    //------------------------------------------------------------------------------
    //
    // PlaylistAdapter.TrackMenuListener interface implementation methods
    //
    //------------------------------------------------------------------------------
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position)
    {
        // Each item's group id encodes the command and its item id encodes the row position, which
        // is how onContextItemSelected finds both. Only valid rows get a menu: track info is group
        // 6, the cache items come from addCacheMenuItems, and groups 1 to 4 are ringtone,
        // notification, alarm and share.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.itemAt(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                addCacheMenuItems(menu, position, audioItem, audioCacheService);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone item appears only on devices that report telephony.
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the row position from the item id and the command from the group id. Any group listed
     * here counts as processed even if its action was skipped for a missing playlist or service;
     * unknown groups go straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean processed = false;
        int id = menuItem.getItemId();
        if (id != RecyclerView.NO_POSITION) {
            switch (menuItem.getGroupId()) {
                case 1: {
                    if (showRingtoneMenu) {
                        // This command requires Settings permission
                        if (canWriteSettings()) {
                            // With settings permission the storage step runs next; without it the
                            // user is first sent to the settings screen, and onActivityResult
                            // resumes with the same request code and row.
                            ensureStoragePermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                }
                break;

                case 2: {
                    if (showNotificationMenu) {
                        // This command requires Settings permission
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                }
                break;

                case 3: {
                    if (showAlarmMenu) {
                        // This command requires Settings permission
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                }
                break;

                case 4: {
                    if (showShareMenu) {
                        // The share text comes from buildNowPlayingText, falling back to a
                        // "listening to" line with the app name; no share sheet opens when no item
                        // could be found.
                        String bodyText = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.itemAt(id);
                            if (audioItem != null) {
                                bodyText = buildNowPlayingText(audioItem);
                                if (bodyText.length() == 0) {
                                    bodyText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (bodyText != null) {
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
                            startActivity(sendIntent);
                        }
                    }
                }
                break;

                case 6: {
                    if (playlist != null) {
                        AudioItem item = playlist.itemAt(id);
                        if (item != null) {
                            // The item is recorded before showDialog so onPrepareDialog of the
                            // waiting dialog starts the fetch for this track.
                            pendingTrackItem = item;
                            showDialog(DIALOG_WAITING_TRACK_INFO_ID);
                        }
                    }
                }
                break;

                // Groups 11 and 12 request a download of a downloadable, non-live item, with
                // autoplay (11) or without (12): directly when the cache service is bound, or
                // through a service intent with the same autoplay flag otherwise.
                case 11: {
                    if (playlist != null) {
                        AudioItem item = playlist.itemAt(id);
                        if (item != null) {
                            if (item.isDownloadable() && !item.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(item.uri, false, true);
                                } else {
                                    Intent serviceIntent = new Intent("com.talvalia.anna.tamer.hossny2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.FROM_URI", item.uri);
                                    serviceIntent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.AUTOPLAY", true);
                                    startService(serviceIntent);
                                }
                                // Analytics name and title; nothing is reported from here
                                eventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
                break;

                case 12: {
                    if (playlist != null) {
                        AudioItem item = playlist.itemAt(id);
                        if (item != null) {
                            if (item.isDownloadable() && !item.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(item.uri, false, false);
                                } else {
                                    Intent serviceIntent = new Intent("com.talvalia.anna.tamer.hossny2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.FROM_URI", item.uri);
                                    serviceIntent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                }
                break;

                // Cancelling a download needs the bound cache service; there is no intent
                // fallback.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.itemAt(id);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                }
                break;

                // Groups 14 and 15 both start playback of the row.
                case 14: {
                    playTrack(id);
                    // Analytics name and title; nothing is reported from here
                    eventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case 15: {
                    playTrack(id);
                    // Analytics name and title; nothing is reported from here
                    eventName();
                    getActivityTitleForAnalytics();
                }
                break;

                // Pauses only when the row is the current track of the list the service holds; any
                // other row is ignored.
                case 16: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                            if (isSamePlaylist && playlist.isCurrentIndex(id)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                // Pause playback
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio131246.this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                }
                break;

                // Stops only when the row is the current track of the list the service holds.
                case 17: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                            if (isSamePlaylist && playlist.isCurrentIndex(id)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                // Stop any playback
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio131246.this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                }
                break;

                // For the current track of the service's list the service seeks to 0 and the
                // cached progress is reset; for any other row only the cached progress is reset,
                // which needs the cache service. The list redraws when either happened.
                case 18: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isActionTaken = false;
                        if (isSamePlaylist && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.urlAt(id), 0);
                            }
                            isActionTaken = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.urlAt(id), 0);
                                isActionTaken = true;
                            }
                        }
                        if (isActionTaken) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                // Deletes the cached file directly when the cache service is bound, otherwise
                // through a delete intent to it.
                case 19: {
                    if (playlist != null) {
                        AudioItem item = playlist.itemAt(id);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.talvalia.anna.tamer.hossny2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.FROM_URI", item.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                }
                break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
            processed = true;
        }

        return (processed || super.onContextItemSelected(menuItem));
    }


    //------------------------------------------------------------------------------
    //
    // Event handler methods
    //
    //------------------------------------------------------------------------------
    @Override
    public void onClick(View view)
    {
        // Dispatches the music control buttons and the stop view by view id.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play hands the whole list to the service and plays the list's current row, or
                // row 0 when there is no list; without a bound service the tap does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent startPlayback = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startPlayback.putExtra("com.talvalia.anna.tamer.hossny2018.extra.TRACK_INDEX", (playlist != null ? playlist.currentIndex() : 0));
                    startPlayback.putExtra("com.talvalia.anna.tamer.hossny2018.extra.PLAYER_TYPE", 0);
                    startService(startPlayback);
                    // Analytics name and title; nothing is reported from here
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause is forwarded to the service as its pause action; the activity's buttons
                // change when the STATE_CHANGED broadcast arrives.
                if (audioService != null) {
                    Intent pauseResume = new Intent(audioService.getPauseAction(), null, Audio131246.this, audioService.getClass());
                    startService(pauseResume);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, Audio131246.this, audioService.getClass());
                    startService(stop);
                }
            } else if (viewId == R.id.prev) {
                // If we're playing this playlist then pass along the command. If not, but we have
                // an active playlist, move to the previous track. Otherwise, complain.
                if (isPlayingThisPlaylist()) {
                    // isPlayingThisPlaylist guarantees audioService is non-null here.
                    Intent previous = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(previous);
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
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(next);
                } else {
                    if (playlist != null) {
                        // Without forwarding to the service, the list's own current row moves on
                        // in MANUAL mode and the rows are redrawn to show it.
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle icon
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // back to SEQUENTIAL.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat icon
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step toasting the
                // new setting.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }
                    break;

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }
                    break;

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;

                    default:
                    break;
                }
            }
        }
    }

    //
    // Sets the shuffle icon for the current shuffle mode:
    //
    //  - shuffle: primary color
    //  - sequential: secondary color
    //
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL and any unknown mode share the default branch, which resets the drawable and
        // uses the secondary color; SHUFFLE keeps the drawable and only switches to the primary
        // color.
        ImageButton iconImageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iconImageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                default: {
                    iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case SHUFFLE: {
                    iconImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    //
    // Applies the shuffle mode to this playlist and the service's playlist, updates the icon and
    // stores the selection in preferences.
    //
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Turning shuffle on reshuffles this activity's list. The service's list takes the same
        // mode, but gets its own reshuffle only when it does not match this list's source. The
        // choice is then stored in preferences, where it wins over the playlists' modes on later
        // reads.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Get a new shuffle ordering
                boolean hasSameTracks = (playlist != null && servicePlaylist.matchesSource(playlist));
                if (!hasSameTracks) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = getSharedPreferences(ANDROMO_AUDIO_ACTIVITY_KEY, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(AUDIO_PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        // The options menu passes null, so choices made there show no toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    //
    // Configures the icon to indicate off, single playlist track, or entire list repeat.
    //
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF and ALL_TRACKS use the same drawable and differ only by color; ONE_TRACK has its own
        // drawable. Unknown modes fall to the OFF branch.
        ImageView iconImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconImageView != null) {
            switch (repeatMode) {
                default:
                case OFF: {
                    iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ONE_TRACK: {
                    iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ALL_TRACKS: {
                    iconImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    //
    // Applies the repeat mode to the service and this playlist, updates the icon and stores the
    // selection in preferences.
    //
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The service and this list both get the new mode, and the stored preference makes it
        // stick across launches.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getSharedPreferences(ANDROMO_AUDIO_ACTIVITY_KEY, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(AUDIO_REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * False when the cache service is unbound or the uri is null or empty; otherwise it checks
     * that a file exists at the path the cache service gives for the uri.
     */
    private static boolean fileCached(Audio131246 activity, String uri) {
        return activity.audioCacheService != null && uri != null && uri.length() > 0
                && new File(activity.audioCacheService.getFilePath(uri)).exists();
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Acts only once the time view has been looked up, and leaves it visible even if the last tick
     * had hidden it.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then shows 0 progress and 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    //
    // Sets up the seek bar and time views to match the playback service.
    //
    private void updateSeekBar()
    {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is only enabled while the service holds this list; for any other list it is
            // disabled and the buttons are left as they are.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only after onStop or playTrack cleared titleView, so
                    // a restored error message is not overwritten on every update.
                    if (titleView == null) {
                        setTitleText(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    // Example: position 65,000 with a formatter working in milliseconds would show
                    // 1:05; -1 means no position and shows 0:00, and a duration of -1 shows 0:00
                    // as the total.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Update position every second
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second updater, which stops rescheduling itself when
                        // playback stops.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each call and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the service; progress set from the updater or the
                        // receivers does not feed back into seekTo.
                        if (fromUser) {
                            if (Audio131246.this.audioService != null) {
                                // Checked again at drag time because the service may have switched
                                // lists since the listener was installed.
                                if (isPlayingThisPlaylist()) {
                                    Audio131246.this.audioService.seekTo(progress);
                                }
                                Audio131246.this.setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Ignore
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Ignore
                    }
                });
                // The pause button shows while the service is playing this list, otherwise the
                // play button.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    // TextView for current time
    private void setCurrentTime(String currentTime) {
        // The view is looked up lazily; nothing is set when the layout has no such view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    // TextView for total time
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    // TextView for the track title; the text is kept for saving state
    private void setTitleText(String text) {
        // statusText is updated even when the view is missing, so saved state and the Stopped and
        // text-change checks see the last requested title.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // Show/hide the play and pause buttons so a single pair of buttons is enough
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Exactly one of the two buttons is visible. Example: the service is playing another
        // screen's list, so isPlayingLocal is false and the play button shows.
        final boolean isPlayingLocal = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingLocal) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingLocal) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds a list that isSameAs this one, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // If there is an AudioItem being retrieved, save it for restart
        if (pendingTrackItem != null) {
            // Written only when a fetch is pending, so onCreate's null check tells whether to
            // reopen the waiting dialog.
            state.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }

        state.putString(LAST_BAD_7HTML_KEY, lastBadHtml);

        // Save whether we're showing a track dialog so we can restore it on restart
        state.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // If we're showing it now, store its current scroll position
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                // The scroll offset is read from the live dialog only while it is showing;
                // otherwise the key is left out and onCreate falls back to 0.
                trackInfoScrollY =  trackInfoScrollView.getScrollY();
                state.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        state.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        state.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        state.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        state.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        state.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        // Store the refresh action state and whether the playlist is expandable
        state.putBoolean(START_PROGRESS_KEY, refreshPending);
        // Saving refreshPending lets a spinner requested before the menu existed still appear
        // after recreation.
        state.putBoolean(NEED_REFRESH_KEY, refreshAction);
        state.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        // Restored in onCreate and shown again as the title.
        state.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is inflated once and kept in
     * trackInfoView for onPrepareDialog; both its OK button and cancel clear showingTrackInfo so
     * it is not reopened after a restart. The waiting dialog's cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO_ID: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag also makes onSaveInstanceState skip the scroll offset.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            }
            break;

            case DIALOG_WAITING_TRACK_INFO_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate because the fetch reports no progress.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancels the running fetch and drops the pending item, so neither is
                        // saved or resumed; removeDialog discards the dialog instead of only
                        // dismissing it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_WAITING_TRACK_INFO_ID);
                        }
                    }
                });

                dialog = progressDialog;
            }
            break;

            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For track info it copies the stored texts into the
     * views; for the waiting dialog it starts the matching background fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO_ID: {
                // Filling happens only while the dialog is meant to be shown and its view exists.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or missing title shows the no-title string instead of a blank
                        // line.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)  ) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Only show lines for trackInfoElements that have data
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    // Each section's heading, divider and text are made visible or gone together,
                    // depending only on whether its text is non-empty.
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after layout has measured the new
                                // description; ScrollView limits scrollTo to the laid-out content
                                // height, so scrolling at once could land short of the saved
                                // offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            case DIALOG_WAITING_TRACK_INFO_ID: {
                // Picks the fetch by source: live streams use MetadataTask on the uri unless
                // hasNewHtml rejects it, assets are opened through a file descriptor, and all
                // other items use FileInfoTask on the uri. With no pending item,
                // Audio131246Closure19 is posted instead.
                if (pendingTrackItem != null) {
                    AudioItem item = pendingTrackItem;
                    if (item.source.isLive()) {
                        // Live streams get their metadata from the stream's html, unless that
                        // html already failed
                        if (!hasNewHtml(item.uri)) {
                            // When hasNewHtml rejects the uri, no fetch runs and the info dialog
                            // is shown at once with an empty status.
                            showTrackInfo(item, StreamStatus.empty());
                        } else {
                            pendingTrackItem = item;
                            Audio131246Closure16 metadataListener = new Audio131246Closure16(this, item);
                            MetadataTask metadataTask = new MetadataTask(metadataListener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        }
                    } else {
                        // Attempt to get some track info
                        pendingTrackItem = item;
                        Audio131246Closure17 trackListener = new Audio131246Closure17(this, item);
                        // Assets are read through a file descriptor
                        if (item.isAsset()) {
                            // Assets cannot be opened as plain paths, so the task receives an
                            // AssetFileDescriptor.
                            AssetTrackInfoTask trackTask = new AssetTrackInfoTask(trackListener);
                            trackInfoTask = trackTask;
                            try {
                                String uri = item.uri;
                                // Example: folder "Audio131246" and uri "a.mp3" give
                                // "Audio131246/a.mp3"; a null or empty playlist folder leaves the
                                // uri unchanged.
                                String audioDirectory = (playlist != null ? playlist.folder : "Audio131246");
                                if (audioDirectory != null && !"".equals(audioDirectory)) {
                                    uri = audioDirectory + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                trackTask.execute(afd);
                            } catch (IOException e) {
                                // On an open failure the task is never started, the pending state
                                // is cleared so it is not saved, and Audio131246Closure18 is
                                // posted for the item.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio131246Closure18(this, item));
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(trackListener);
                            trackInfoTask = fileTask;
                            fileTask.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio131246Closure19(this));
                    }
                }
            }
            break;

            default:
            break;
        }
    }


    /**
     * Inflates the options menu, keeps share as an always-shown action with its icon or removes
     * it, and keeps the refresh item only for refreshable lists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is captured here, and a spinner requested earlier is shown now that the
        // item exists.
        if (refreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class's three-argument variant with false.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }



    /**
     * Marks the shuffle and repeat submenu items matching the current modes, which are read from
     * preferences first.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem playlistModeMenu = menu.findItem(R.id.shuffle_mode);
        if (playlistModeMenu != null) {
            SubMenu subMenu = playlistModeMenu.getSubMenu();
            if (subMenu != null) {
                // Every mode other than SEQUENTIAL checks the shuffle-on item.
                int resourceId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem selectedPlaylistModeMenu = subMenu.findItem(resourceId);
                if (selectedPlaylistModeMenu != null) {
                    selectedPlaylistModeMenu.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu subMenu = repeatModeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resourceId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    default:
                    case OFF: {
                        resourceId = R.id.repeat_mode_off;
                    }
                    break;

                    case ONE_TRACK: {
                        resourceId = R.id.repeat_mode_single;
                    }
                    break;

                    case ALL_TRACKS: {
                        resourceId = R.id.repeat_mode_all;
                    }
                    break;
                }
                MenuItem selectedRepeatModeMenu = subMenu.findItem(resourceId);
                if (selectedRepeatModeMenu != null) {
                    selectedRepeatModeMenu.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Shuffle items do not count as processed (see the comments below). Repeat items count only
     * with a playlist; without one they fall through to the base class. Refresh saves the scroll
     * row first so the rebuilt list opens at the same place.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;
        switch (item.getItemId()) {
            // Shuffle works without a playlist as well, because setShuffleMode also updates the
            // service's list and the stored preference.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            // Not marked as processed so that the OS updates the menu bullet
            break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            // Not marked as processed so that the OS updates the menu bullet
            break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
            }
            break;

            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                // Analytics name and title; nothing is reported from here
                eventName();
                getActivityTitleForAnalytics();
                processed = true;
            }
            break;

            // Share text prefers the service's current track: its title unless it is the no-track
            // string, plus the item's uri when it has a url. Without a service track the list's
            // current item is described, and an empty result falls back to the app name.
            case R.id.share: {
                String bodyText = "";
                // hasTrack does not check which list the service holds, so the shared track may
                // come from another screen's playlist.
                if ((audioService != null) && audioService.hasTrack()) {
                    // Include the current track and, where allowed, its uri
                    String currentTrack = audioService.getTrackTitle();
                    if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track))) {
                        bodyText = getString(R.string.listening_to, currentTrack);
                    }
                    AudioItem currentRecording = audioService.getCurrentItem();
                    if ((currentRecording != null) && currentRecording.hasUrl()) {
                        if (bodyText.length() > 0) {
                            bodyText += " ";
                        }
                        bodyText += currentRecording.uri;
                    }
                } else if (playlist != null) {
                    // A current index of -1 (NO_POSITION) means no current item, leaving the text
                    // empty for the fallback.
                    if (playlist.currentIndex() != RecyclerView.NO_POSITION) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        bodyText = buildNowPlayingText(audioItem);
                    }
                }
                if (bodyText.length() == 0) {
                    bodyText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
                startActivity(sendIntent);
                processed = true;
            }
            break;

            // Stop is always counted as processed, even when the service is not bound and nothing
            // is sent.
            case R.id.stop: {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                processed = true;
            }
            break;

            // Only shows a toast that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
            }
            break;

            default:
            break;
        }

        return (processed || super.onOptionsItemSelected(item));
    }


    /**
     * Returns "" when the item has neither title nor uri; otherwise the text is wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String replaceText = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);
                // Example: title T, artist A, no album, year Y gives "T (A, Y)"; with only album B
                // it gives "T (B)"; with no extra data just "T".
                if (hasArtist || hasAlbum || hasYear) {
                    replaceText = trackTitle + " (";
                    if (hasArtist) {
                        replaceText += trackArtist;
                        if (hasAlbum) {
                            replaceText += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            replaceText += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        replaceText += trackAlbum;
                        if (hasYear) {
                            replaceText += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        replaceText += trackYear;
                    }
                    replaceText += ")";
                } else {
                    replaceText = trackTitle;
                }
                // The uri is appended after a space only when the item reports a url.
                if (audioItem.hasUrl()) {
                    if (replaceText.length() > 0) {
                        replaceText += " ";
                    }
                    replaceText += audioItem.uri;
                }
            } else {
                // Without a title the uri alone is used, and an empty uri leaves the text empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    replaceText = audioItem.uri;
                }
            }
        }
        replaceText = (replaceText.length() > 0 ? getString(R.string.listening_to, replaceText) : "");

        return replaceText;
    }


    /**
     * False for a null uri and for the uri recorded in lastBadHtml, true for any other.
     */
    private boolean hasNewHtml(String uriString) {
        return (uriString != null) && !uriString.equals(lastBadHtml);
    }

    /**
     * A background of -1 leaves the controls' background unchanged; the foreground is always
     * passed on, and applyThemeColors treats -1 as a request for theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

}

/*
 * Shows a playlist of audio tracks and controls playback through a bound AudioService, with an
 * AudioCacheService for downloads and a playlist-manager service that loads, expands and saves the
 * playlist as JSON. The activity and the service each hold a Playlist, and controls only command
 * the service directly when isSameAs reports that the two match; otherwise they change only the
 * activity's own list. onStart binds both services and registers three broadcast receivers, and
 * onStop unbinds and unregisters them, so service-driven UI updates only arrive while the activity
 * is started. Shuffle and repeat modes live in shared preferences and are read back each time they
 * are needed. Context-menu entries carry their action in the group id and the list index in the
 * item id.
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

import java.io.File;
import java.io.IOException;

/**
 * Besides its own button clicks, it receives row clicks and row context-menu requests from the
 * PlaylistAdapter built in refreshTrackList, which is given this instance as both listeners.
 */
public class Audio131241 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean autoplayEnabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about this activity
     * with the "material" key.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    /**
     * -1 means not yet resolved; onCreate resolves it once, and share actions use it for the
     * app-name fallback text.
     */
    int appNameId = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the track resources need expansion by the playlist manager. It is saved across
     * recreation, makes onStop save the playlist, and makes onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list refresh starts track 0 and then clears the
     * flag; onCreate resets it to false.
     */
    private boolean pendingScroll;
    /**
     * Together with pendingRequestValue, carries the sound type (1 ringtone, 2 notification, 3
     * alarm) and list index across permission prompts and the write-settings screen; -1 in either
     * means nothing is pending, and each exit path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with
     * the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a refresh spinner requested before the options menu existed, so
     * onCreateOptionsMenu can show it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Null whenever the menu has not been created yet or the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the text of the current one instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * Both colours start equal and are replaced by applyToolbarColors; activeColor tints enabled
     * controls and inactiveColor tints shuffle and repeat when off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * Mirrors the last text passed to setTrackTitle, so it survives recreation and can be compared
     * with the no_track string.
     */
    private String statusText;
    /**
     * serviceBound is set by the connection callback, while serviceStarted marks a bind already
     * requested but maybe not yet connected; onStart checks both so it never binds twice, and
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private AudioService audioService;
    private Playlist playlist;
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareOption = true;
    /**
     * These views are found lazily and cached; trackTitleView and seekBar are cleared in onStop
     * and looked up again later.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted from task callbacks run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheStateUpdateTask cacheUpdateTask;
    private CacheServiceHolder cacheServiceHolder;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Inflated by onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * showingTrackInfo and the track fields below hold what dialog 2 displays; all are saved in
     * onSaveInstanceState and restored in onCreate so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose details are being fetched for dialog 3; it is saved as a Parcelable, and when
     * restored non-null onCreate loads the playlist with a maximum age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task; it is cancelled in onDestroy or when the progress dialog is
     * cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set from MetadataTask errors and compared against a track uri by isNewErrorHtml; volatile
     * because the error callback may write it from another thread than the one reading it.
     */
    volatile String lastErrorHtml;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the binder back to the service type and get the service
            audioService = (AudioService) (((ServiceBinder) service).serviceRef.get());

            serviceBound = true;
            // The seek bar can only be enabled once audioService is set, so it is refreshed as
            // soon as the connection arrives.
            updateSeekBar();

            // A service already paused when the activity reconnects gets the blinking time display
            // straight away, matching the Paused broadcast handling.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Reconciles playlists: if the service has none, it gets ours with autoplay off; if it
            // holds the same list, the activity adopts the service's instance so index and state
            // are shared and the adapter is pointed at it; otherwise the service keeps playing its
            // own list untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (pendingScroll) {
                    playTrackAt(0);
                    pendingScroll = false;
                }
            }

            // Icons follow the stored preferences, not either playlist object.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; serviceStarted stays true, so onStart does not bind
            // again until onStop resets it.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Each connection switches the cache service to this activity's cache file, so
            // download state is kept per activity.
            cacheService = (AudioCacheService) (((ServiceBinder) service).serviceRef.get());
            cacheBound = true;

            cacheService.switchCache("Audio131241_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The holder is dropped on disconnect; cacheService itself is cleared only in onStop.
            cacheServiceHolder = null;
        }
    };
    /**
     * Each tick toggles the current-time view; the timer is started while playback is paused and
     * stopped by the other states, which also force the view back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // The flag flips after it is applied, so a tick with blinkVisible false hides the
                // view and the next tick shows it.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reposts itself every 1000 ms while the service is playing, so it stops by itself once
     * playback stops or once onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the time text then reads 0:00.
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

    /**
     * Lowercases the activity type and appends a suffix, giving "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Static so the background task can call it with its activity reference; true only when the
     * cache service is bound, the url is non-empty and a file exists at the cache path for that
     * url.
     */
    private static boolean isCachedFile(Audio131241 activity, String url) {
        return activity.cacheService != null && url != null && url.length() > 0
                && new File(activity.cacheService.getFilePath(url)).exists();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio131241_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds "title (artist, album, year) url" from the parts present, wrapped in the listening_to
     * string. Example: title "Song", artist "A", no album, year "1999", no url gives "Song (A,
     * 1999)". Without a title only the uri is used, and an empty result makes the method return an
     * empty string instead of a wrapped one.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parentheses are added only when at least one of artist, album or year is
                // present, and the parts are joined with ", " in that fixed order.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    if (hasArtist) {
                        text += artist;

                        if (hasAlbum) {
                            text += ", " + album;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                // The url is appended only in the titled branch; the untitled branch already uses
                // the uri as the whole text.
                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return (text.length() > 0 ? getString(R.string.listening_to, text) : "");
    }

    /**
     * Needs write-storage permission before setting a sound. Without it, either a rationale dialog
     * or a direct request follows, and the result arrives in onRequestPermissionsResult, whose
     * request codes 1 to 3 are the same numbers as the sound types. With permission, the type maps
     * straight to a RingtoneManager type.
     */
    private void runStorageActionForType(int type, int listIndex) {
        pendingRequestCode = type;
        pendingRequestValue = listIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type, so
                                        // onRequestPermissionsResult can tell which sound to set.
                                        ActivityCompat.requestPermissions(Audio131241.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any answer other than OK abandons the pending action.
                                        pendingRequestCode = -1;
                                        pendingRequestValue = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setItemAsSound(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(listIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The pending values are cleared after a direct run because nothing waits for a
            // callback.
            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist; maxAgeMillis is passed along, and
     * the outcome arrives as the LOADED or NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.talvalia.anna.tamer.hossny2018.Audio131241.PlaylistManager.action.LOAD", null,
                Audio131241.this, Audio131241_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME", "Audio131241_playlist.json");
        intent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Reached from the metadata callback or a fallback path; it clears the fetch state immediately
     * and posts the UI work so dialogs are removed and shown on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamStatus trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog (3) is removed before the info dialog (2) is shown so
                    // both are never up at once.
                    removeDialog(3);

                    String lineSeparator = System.getProperty("line.separator");

                    // A status that is null or the same instance as StreamStatus.empty() is
                    // treated as no stream data.
                    if (trackInfo != null && trackInfo != StreamStatus.empty()) {
                        if (trackInfo.getStreamTitle().length() > 0) {
                            // A non-empty stream title is placed under the item title after a
                            // blank line.
                            trackTitle = item.title + lineSeparator +
                                    lineSeparator +
                                    trackInfo.getStreamTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        // Builds the stream block line by line: online or offline from a non-zero
                        // status, then current and unique listeners, peak, maximum and bitrate.
                        trackShoutcast = (trackInfo.status != 0
                                ?
                                getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }

                    // Stream status carries no artist, album or year, so these are cleared and
                    // onPrepareDialog hides their rows.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, shuffling the
     * service list separately only when there is no activity list or matchesSource reports the two
     * differ, then updates the icon and stores the mode name under PLAYLIST_MODE for
     * loadShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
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
                if (playlist == null || !servicePlaylist.matchesSource(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(
                "com.talvalia.anna.tamer.hossny2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes before returning, so later reads of PLAYLIST_MODE see the new
                // value.
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * In SHUFFLE the current drawable is kept and only tinted active; other modes restore the
     * shuffle drawable and tint it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat drawable
     * and differ only in tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the activity playlist, updates the icon and stores the
     * mode name under REPEAT_MODE, which loadRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = this.getSharedPreferences(
                "com.talvalia.anna.tamer.hossny2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * True only for a non-null value different from lastErrorHtml; a null value gives false.
     */
    private boolean isNewErrorHtml(String errorHtml) {
        return (errorHtml != null && !errorHtml.equals(lastErrorHtml));
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50; onActivityResult picks up the pending type and index from there.
     */
    private void requestWriteSettingsPermission(int type, final int listIndex) {
        pendingRequestCode = type;
        pendingRequestValue = listIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.talvalia.anna.tamer.hossny2018"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                });
    }

    /**
     * The same listener handles both buttons and tells them apart by the which argument;
     * dismissing with back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Audio131241.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible: pause only while the service is playing this
     * activity's playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrentPlaylist = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the playing track. When the
     * service's list is not equal to the activity's and is not the same list as the new one, it
     * returns early and the service keeps its own list. Callers assign playlist to the new list
     * first, so that equality check compares the service list against the new list.
     */
    private void setPlaylistFromManager(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    boolean continuePlaying = servicePlaylist.isSameAs(newPlaylist);
                    if (!continuePlaying) {
                        return;
                    }

                    // The service's own index is kept only when its item there is the track
                    // actually playing; otherwise the playing item is looked up in the new list by
                    // item, then by uri. Example: a track at index 3 in the old list and index 5
                    // in the new one yields setCurrentIndex(5).
                    int currentIndex = servicePlaylist.currentIndex();

                    boolean isNewCurrentIndex = true;
                    if (currentIndex != -1) {
                        if (AudioItem.isSameTrack(servicePlaylist.itemAt(currentIndex),
                                audioService.getCurrentItem())) {
                            isNewCurrentIndex = false;
                        }
                    }
                    if (isNewCurrentIndex) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            // With no playing item the index stays -1, which isValidIndex rejects,
                            // so the new list's own index is left unchanged.
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state so savePlaybackPosition
                // stores the right state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored; the shared toast is created once and then only
     * retextured.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio131241.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
     * A swatch of -1 means none is available, so the active colour comes from the toolbar theme.
     * Inactive colour is derived from the active one via the theme, or equals it when no theme is
     * set. Shuffle and repeat start in the inactive tint; updateShuffleIcon and updateRepeatIcon
     * re-tint them for their actual modes.
     */
    private void applyToolbarColors(int toolbarSwatch) {
        if (toolbarSwatch == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            activeColor = toolbarSwatch;
        }

        inactiveColor = activeColor;

        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up controls and the list, restores dialog and menu state, then obtains a playlist:
     * through the playlist manager when the tracks need expansion, built directly from resource
     * arrays otherwise, or left to a manager broadcast when the manager is already busy.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio131241_activity_title);

        // The controls layout is inflated into the stub; NO_ID leaves the inflated root with the
        // id from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);

            View container = viewStub.inflate();
            if (container == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Row additions and removals will not change the list's own size, which lets the
        // RecyclerView skip relayout of itself on adapter changes.
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameResId(this);
        }

        boolean needTrackInfo = false;

        // Restores dialog state and menu flags; a restored status text is shown right away so the
        // title survives rotation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                needTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingScroll = false;

        // Only when the manager is idle does the activity decide how to load. The maximum age is
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, or 0 when the info dialog is showing or a fetch was
        // pending.
        if (!Audio131241_PlaylistManager.isLoadingOrExpanding(Audio131241.this)) {
            playlistExpandable = Playlist.isExpandable(Audio131241.this,
                    R.array.Audio131241_track_types,
                    R.array.Audio131241_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge = (showingTrackInfo || needTrackInfo ? 0 : 24 * 60 * 60 * 1000);
                loadPlaylist(maxAge);
            } else {
                // Non-expandable tracks are built in place from the files, titles, descriptions
                // and types arrays, using the stored shuffle and repeat modes, and shown at once.
                Playlist.Builder builder = new Playlist.Builder(Audio131241.this);
                builder.tag = "Audio131241/playlist_590947_605300_131241";
                Playlist.Builder tracksBuilder = builder.withTracks(Audio131241.this,
                        R.array.Audio131241_track_files,
                        R.array.Audio131241_track_titles,
                        R.array.Audio131241_track_descriptions,
                        R.array.Audio131241_track_types);
                tracksBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                tracksBuilder.shuffleMode = loadShuffleMode();
                tracksBuilder.repeatMode = loadRepeatMode();
                tracksBuilder.ownerClass = getClass().getName();
                playlist = tracksBuilder.build();

                refreshTrackList();
            }
        } else {
            // While the manager is busy, a fresh start recomputes the flags and waits for its
            // broadcast; a spinner is shown only during expansion.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(Audio131241.this,
                        R.array.Audio131241_track_types,
                        R.array.Audio131241_track_files);
            }

            if (Audio131241_PlaylistManager.isExpanding(Audio131241.this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attachBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme colours apply until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastErrorHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For expandable playlists, the manager's stored status decides what to do after returning:
     * EXPANDED re-runs expansion and SAVED reloads with a 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio131241_PlaylistManager.readStatus(Audio131241.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the first fully visible row, plus player state and current track when a playlist
        // exists, so refreshTrackList can scroll back.
        savePlaybackPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the player only when no bind is active or pending, and binds the cache service on
     * every start, which onStop undoes; receivers are registered only when null.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;

            // Build the start service Intent
            Intent intent = new Intent("com.talvalia.anna.tamer.hossny2018.audio.action.START",
                    null, Audio131241.this, AudioService.class);
            intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.PLAYER_TYPE", 0);

            // Bind the service. Create the service if necessary.
            // This calls into onServiceConnected.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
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
                // Delivery is limited to senders holding the named permission.
                registerReceiver(audioReceiver, filter, "com.talvalia.anna.tamer.hossny2018.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvalia.anna.tamer.hossny2018.Audio131241.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talvalia.anna.tamer.hossny2018.Audio131241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talvalia.anna.tamer.hossny2018.Audio131241.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talvalia.anna.tamer.hossny2018.Audio131241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talvalia.anna.tamer.hossny2018.Audio131241.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Sets the seek bar from whatever service reference is already held; the connection
        // callback refreshes it again once bound.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then undoes
     * everything onStart set up. Clearing seekBar also stops progressUpdater, which checks it each
     * tick.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio131241_PlaylistManager.isSavingOrExpanding(Audio131241.this)) {
                savePlaylist();
            }
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        blinkTimer.stop();
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        // Always unbound here because onStart binds the cache service on every start.
        unbindService(cacheConnection);
        cacheService = null;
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

        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * Cancels any running info fetch and drops the service reference, which onStop leaves in
     * place.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the activity's playlist to the service and starts it at the playlist's current
     * index (0 when none). Prev and next go through the service when it plays this list; otherwise
     * they only move the activity list's cursor and redraw rows. Shuffle toggles from the stored
     * mode, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.TRACK_INDEX",
                            (playlist != null ? playlist.currentIndex() : 0));
                    intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass()));
                    return;
                } else if (playlist != null) {
                    playlist.previous();

                    // Rows are redrawn so the adapter shows the moved cursor without playback
                    // starting.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio131241.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                    return;
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio131241.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen; if permission now exists and an action is
     * pending, it resumes, which may then ask for storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestValue != -1) {
                    runStorageActionForType(pendingRequestCode, pendingRequestValue);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onItemClick(int listIndex) {
        // Negative indexes are ignored.
        if (listIndex >= 0) {
            playTrackAt(listIndex);

            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Group ids encode the action and item ids the list index: 6 info, 1 ringtone, 2 notification,
     * 3 alarm, 4 share. The ringtone entry appears only on devices with telephony, and cache
     * entries come from addCacheMenuItems and are handled as groups 11 to 19 in
     * onContextItemSelected.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int listIndex) {
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem item = playlist.itemAt(listIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
                addCacheMenuItems(menu, listIndex, item, cacheService);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the list index; -1 means the item did not come from a track menu and goes to
     * the base class. Unknown groups return the base class result directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = false;

        final int listIndex = item.getItemId();
        if (listIndex != -1) {
            Intent intent = null;

            switch (item.getGroupId()) {
                // Setting a sound first needs write-settings permission, then storage permission
                // in runStorageActionForType, and finally setItemAsSound.
                case 1:
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            runStorageActionForType(1, listIndex);
                        } else {
                            requestWriteSettingsPermission(1, listIndex);
                        }
                    }
                    consumed = true;
                    break;
                case 2:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            runStorageActionForType(2, listIndex);
                        } else {
                            requestWriteSettingsPermission(2, listIndex);
                        }
                    }
                    consumed = true;
                    break;
                case 3:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            runStorageActionForType(3, listIndex);
                        } else {
                            requestWriteSettingsPermission(3, listIndex);
                        }
                    }
                    consumed = true;
                    break;
                case 4:
                    if (showShareMenu) {
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.itemAt(listIndex);
                            if (playlistItem != null) {
                                // Falls back to the listening_to text with the app name when the
                                // item yields nothing.
                                String sharedText = buildNowPlayingText(playlistItem);

                                if (sharedText.length() == 0) {
                                    sharedText = getString(R.string.listening_to,
                                            AppInfo.getAppName(Audio131241.this, appNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                            } else {
                                Toast.makeText(Audio131241.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio131241.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    consumed = true;
                    break;
                // Only records the item and shows the progress dialog; onPrepareDialog for dialog
                // 3 starts the actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.itemAt(listIndex);

                        if (playlistItem != null) {
                            playlistItem.source.isLive();
                            pendingTrackInfoItem = playlistItem;

                            showDialog(3);
                        }
                    }
                    consumed = true;
                    break;
                // Group 11 queues a download with autoplay and group 12 without; both apply only
                // to downloadable non-live items and use the bound cache service when present,
                // else a DOWNLOAD start intent.
                case 11:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.itemAt(listIndex);
                        if (playlistItem != null) {
                            if (playlistItem.isDownloadable() && !playlistItem.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.requestDownload(playlistItem.uri,
                                            false, true);
                                } else {
                                    intent = new Intent("com.talvalia.anna.tamer.hossny2018.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.FROM_URI",
                                            playlistItem.uri);
                                    intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                eventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    consumed = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.itemAt(listIndex);
                        if (playlistItem != null) {
                            if (playlistItem.isDownloadable() && !playlistItem.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.requestDownload(playlistItem.uri,
                                            false, false);
                                } else {
                                    intent = new Intent("com.talvalia.anna.tamer.hossny2018.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.FROM_URI",
                                            playlistItem.uri);
                                    intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    consumed = true;
                    break;
                // Cancelling needs the bound cache service; otherwise nothing happens.
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem playlistItem = playlist.itemAt(listIndex);
                            if (playlistItem != null) {
                                cacheService.cancelDownload(playlistItem.uri);
                            }
                        }
                    }
                    consumed = true;
                    break;
                // Groups 14 and 15 both play the chosen row.
                case 14:
                    playTrackAt(listIndex);

                    eventName();
                    getActivityTitleForAnalytics();

                    consumed = true;
                    break;
                case 15:
                    playTrackAt(listIndex);

                    eventName();
                    getActivityTitleForAnalytics();

                    consumed = true;
                    break;
                // Pause and stop act only when the row is the current track of the list the
                // service is playing, and autoplay is turned off first.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = false;

                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(servicePlaylist)) {
                            isCurrent = playlist.isCurrentIndex(listIndex);
                        }
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                    consumed = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = false;

                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(servicePlaylist)) {
                            isCurrent = playlist.isCurrentIndex(listIndex);
                        }
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                    consumed = true;
                    break;
                // On the current track this seeks to 0 and zeroes the stored cache progress; on
                // other rows it only zeroes the stored progress, and only when the cache service
                // is bound. Rows are redrawn when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = false;
                        boolean needRefresh = false;

                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(servicePlaylist)) {
                            isCurrent = playlist.isCurrentIndex(listIndex);
                        }
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.urlAt(listIndex), 0);
                            }

                            needRefresh = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.urlAt(listIndex), 0);

                                needRefresh = true;
                            }
                        }

                        if (needRefresh) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    consumed = true;
                    break;
                // Deletes through the bound service, or sends a DELETE start intent when unbound.
                case 19:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.itemAt(listIndex);
                        if (playlistItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(playlistItem.uri);
                            } else {
                                intent = new Intent("com.talvalia.anna.tamer.hossny2018.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.FROM_URI",
                                        playlistItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }

        return consumed;
    }

    /**
     * Share is forced into the toolbar with its icon or removed; refresh is kept only when
     * needRefreshAction is set, and a deferred spinner is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareOption) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                MenuItem subMenuItem = subMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem subMenuItem = subMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        final int itemId = item.getItemId();
        switch (itemId) {
            // Shuffle choices leave consumed false, so the base class also sees them; repeat
            // choices count as consumed only when a playlist exists.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                consumed = true;
                break;
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio131241.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    consumed = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    consumed = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    consumed = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            // Uses the service's track title, unless it is the no_track placeholder, plus the
            // current url; without a service track it describes the activity's current item, and
            // falls back to the app name when both give nothing.
            case R.id.share:
                String sharedText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }
                        sharedText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    sharedText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to,
                            AppInfo.getAppName(Audio131241.this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(intent);

                consumed = true;
                break;
            default:
                break;
        }

        return (consumed || super.onOptionsItemSelected(item));
    }

    /**
     * Dialog 2 fills each info row and hides heading, divider and text for empty values. Dialog 3
     * starts the fetch that fits the item: stream metadata for live sources, asset file info for
     * assets, and file info otherwise.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        TextView textView;

        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String info = trackTitle;
                    if (info != null && info.length() > 0) {
                        textView.setText(info);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out; an
                        // immediate scrollTo would use the old height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                boolean isLive = audioItem.source.isLive();

                // A live item whose uri differs from lastErrorHtml gets a metadata fetch;
                // otherwise empty stream info is shown at once.
                if (isLive) {
                    if (isNewErrorHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        MetadataTask task = new MetadataTask(new MetadataTask.LoadListener() {
                            public final void onLoaded(StreamStatus trackInfo) {
                                showTrackInfo(audioItem, trackInfo);
                            }

                            public final void onError(String message, int errorCode) {
                                // Only not-a-status-page and HTTP-status errors are recorded in
                                // lastErrorHtml.
                                if (errorCode == MetadataTask.ERROR_NOT_STATUS_PAGE || errorCode == MetadataTask.ERROR_HTTP_STATUS) {
                                    lastErrorHtml = message;
                                }
                            }
                        });

                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, StreamStatus.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;

                    ResultListener listener = new ResultListener() {
                        public final void onResult(TrackInfo trackInfo) {
                            removeDialog(3);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            trackTitle = audioItem.title;
                            trackArtist = (trackInfo != null ? trackInfo.artist : "");
                            trackAlbum = (trackInfo != null ? trackInfo.album : "");
                            trackYear = (trackInfo != null ? trackInfo.year : "");
                            trackShoutcast = "";
                            trackDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;

                            showDialog(2);
                        }
                    };

                    // Asset paths are prefixed with the playlist folder, or "Audio131241" without
                    // a playlist; uri "t1.mp3" becomes "Audio131241/t1.mp3". An empty or null
                    // folder leaves the uri unchanged.
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);

                        trackInfoTask = task;
                        try {
                            String assetPath = audioItem.uri;
                            String folder = (playlist != null ? playlist.folder : "Audio131241");
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            task.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);

                                        showTrackInfo(audioItem, StreamStatus.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);

                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            showToast("Error showing info: track item was null");
                        }
                    });
                }
            }
        }
    }

    /**
     * Dialog 2 wraps trackInfoView and clears showingTrackInfo on OK or cancel. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops the fetch and removes the dialog so it is
     * rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(Audio131241.this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(Audio131241.this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Checks mounted external storage, a valid index, a non-live item and, for ringtones,
     * telephony, then sends the item, its folder and the sound type to SetRingtoneService. Each
     * failed check shows its own toast instead.
     */
    private void setItemAsSound(final int listIndex, final int type) {
        boolean externalStorageIsAvailable = (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
        if (externalStorageIsAvailable) {
            if (playlist != null) {
                AudioItem playlistItem = playlist.isValidIndex(listIndex) ?
                        playlist.itemAt(listIndex) : null;
                if (playlistItem != null) {
                    if (playlistItem.source.isLive()) {
                        Toast.makeText(Audio131241.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasTelephony = hasTelephony();
                        if (!hasTelephony && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio131241.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Audio131241.this, SetRingtoneService.class);
                            intent.putExtra("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.AUDIO_ITEM",
                                    playlistItem);
                            intent.putExtra("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio131241.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio131241.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio131241.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Request codes 1 to 3 are the sound types passed in runStorageActionForType; the pending
     * values are cleared after every result, including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * A toolbar colour of -1 leaves the controls background unchanged; the swatch still goes to
     * applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarSwatch) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(toolbarSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True only when both service and playlist exist and the service's list isSameAs the
     * activity's.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean same = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist)) {
                same = true;
            }
        }
        return same;
    }

    /**
     * Below Android M the check is skipped and writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                           ? android.provider.Settings.System.canWrite(this) : true;
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view, or defers that until onCreateOptionsMenu when the
     * item does not exist yet.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again each time. It is enabled only while the service plays this
     * activity's list; then it takes duration as maximum and current position as progress, starts
     * progressUpdater while playing, and installs a listener that seeks only for user moves on
     * that list.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    // Position and duration of -1 both show as 0:00.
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

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying this activity's tag, modes and owner,
     * passes the resource array ids and asks for a save once expanded; the spinner stays until the
     * EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.talvalia.anna.tamer.hossny2018.Audio131241.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio131241_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(Audio131241.this);
        builder.tag = "Audio131241/playlist_590947_605300_131241";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio131241_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio131241_track_files);
        intent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio131241_track_titles);
        intent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio131241_track_descriptions);
        intent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio131241_track_types);
        intent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME", "Audio131241_playlist.json");
        intent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row stored by savePlaybackPosition. A pending start plays track 0 only when the service is
     * stopped, or paused on another list.
     */
    private void refreshTrackList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new PlaylistAdapter(Audio131241.this,
                        Audio131241.this, Audio131241.this, playlist,
                        R.layout.audio_list_row_audio131241));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingScroll) {
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean hasSamePlaylist = playlist.isSameAs(servicePlaylist);

                    if (audioService.isStopped() || (audioService.isPaused() && !hasSamePlaylist)) {
                        playTrackAt(0);
                    }

                    pendingScroll = false;
                }
            }
        }
    }

    /**
     * Moves the playlist cursor, then plays only if the adapter has an item at that index and the
     * service is known. Clearing trackTitleView lets updateSeekBar set the title afresh; when not
     * bound, the play intent is also used to bind.
     */
    private void playTrackAt(int listIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(listIndex) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.TRACK_INDEX", listIndex);
            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceStarted = true;

                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The playlist travels through the manager's static setter; the intent only names the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.talvalia.anna.tamer.hossny2018.Audio131241.PlaylistManager.action.SAVE", null,
                Audio131241.this, Audio131241_PlaylistManager.class);
        intent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME", "Audio131241_playlist.json");

        Audio131241_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int sound) {
        String result;

        switch (sound) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + sound);
        }

        return result;
    }

    /**
     * statusText is updated even when the title view is missing, so the text is still saved.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default; valueOf throws IllegalArgumentException for a
     * stored name that is not a constant. The playlist and service fallbacks are reached only when
     * prefs is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(
                "com.talvalia.anna.tamer.hossny2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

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
     * Same pattern as loadRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences(
                "com.talvalia.anna.tamer.hossny2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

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

    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list, is stored as row 0.
            listIndex = (listIndex != RecyclerView.NO_POSITION ? listIndex : 0);

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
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
     * The activity field must be set before execute. In the background it walks every track until
     * cancelled, clears downloaded flags for missing files, queues auto-downloads, moves stale
     * PLAYING or STREAMING entries to STOPPED and marks the playing track, returning whether
     * anything changed.
     */
    final class CacheStateUpdateTask extends AsyncTask {
        Audio131241 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needUpdate = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, each row is compared with AudioItem.empty()
                    // instead of the service's item.
                    AudioItem servicePlaylistItem = playingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.itemAt(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;

                            boolean isCurrentTrack = playlistItem.isSameTrack(servicePlaylistItem);

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem item = activity.cacheService.getItem(url);

                                // Example: caching disabled, or the file deleted, while the entry
                                // is still flagged downloaded clears the flag.
                                if (item.downloaded && !(cacheEnabled && Audio131241.isCachedFile(activity, url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    needUpdate = true;
                                }

                                CacheItem.CacheState cacheState = item.state;

                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.source.isLive()) {
                                        activity.cacheService.requestDownload(playlistItem.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING entry that is not the current track
                                    // of this list becomes STOPPED.
                                    if (!playingThisPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }

                            if (playingThisPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                        needUpdate = true;
                                    } else {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                        needUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only downloaded flags are reconciled, since no track can
                    // be current.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.itemAt(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem item = activity.cacheService.getItem(url);

                                if (item.downloaded && !(cacheEnabled && Audio131241.isCachedFile(activity, url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            }

            return needUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the task finished uncancelled, reported a change and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needUpdate = (Boolean) result;
            if (!isCancelled() && needUpdate && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.talvalia.anna.tamer.hossny2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.talvalia.anna.tamer.hossny2018.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's list. STATE_CHANGED
     * updates buttons, seek bar and blinking, then redraws rows; POSITION_CHANGED moves the seek
     * bar, NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if (!"com.talvalia.anna.tamer.hossny2018.broadcast.STATE_CHANGED".equals(action)) {
                    if ("com.talvalia.anna.tamer.hossny2018.broadcast.POSITION_CHANGED".equals(action)) {
                        if (seekBar != null) {
                            int position = intent.getIntExtra("com.talvalia.anna.tamer.hossny2018.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    } else if ("com.talvalia.anna.tamer.hossny2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String nowPlayingText  = intent.getStringExtra("com.talvalia.anna.tamer.hossny2018.extra.NOW_PLAYING_TEXT");
                        // Empty text becomes no_track; non-empty text is blanked when playback is
                        // stopped and the current title is not no_track.
                        if (nowPlayingText != null && nowPlayingText.length() != 0) {
                            if (audioService != null) {
                                AudioService.PlaybackState state = audioService.getPlaybackState();
                                if (state == AudioService.PlaybackState.Stopped
                                        && statusText != null
                                        && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        } else {
                            nowPlayingText = getString(R.string.no_track);
                        }

                        setTrackTitle(nowPlayingText);
                    } else if ("com.talvalia.anna.tamer.hossny2018.broadcast.TRACK_CHANGED".equals(action)) {
                    } else if ("com.talvalia.anna.tamer.hossny2018.broadcast.ERROR".equals(action)) {
                        String message = intent.getStringExtra("com.talvalia.anna.tamer.hossny2018.extra.ERROR_MESSAGE");
                        if (message != null) {
                            setTrackTitle(message);
                        }
                    }
                } else {
                    String value = intent.getStringExtra("com.talvalia.anna.tamer.hossny2018.extra.STATE");
                    intent.getIntExtra("com.talvalia.anna.tamer.hossny2018.extra.PLAYER_TYPE", 0);

                    // The STATE extra must name a PlaybackState constant, or valueOf throws.
                    switch (AudioService.PlaybackState.valueOf(value)) {
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Clears the title on stop unless it already shows no_track.
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // updateSeekBar also restarts progressUpdater, which stopped when
                            // playback paused or stopped.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * LOADED adopts the manager's playlist and saves it; NOT_LOADED starts an expansion; EXPANDED
     * adopts the list and hides the spinner; ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean wasSameAsPlaying;
            if (!"com.talvalia.anna.tamer.hossny2018.Audio131241.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (!"com.talvalia.anna.tamer.hossny2018.Audio131241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    if ("com.talvalia.anna.tamer.hossny2018.Audio131241.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        // A service holding no list counts as playing this one, while a missing
                        // service does not; when it counts, the service is given the new list.
                        wasSameAsPlaying = true;
                        if (audioService != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist != null && !servicePlaylist.isSameAs(playlist)) {
                                wasSameAsPlaying = false;
                            }
                        } else {
                            wasSameAsPlaying = false;
                        }

                        Playlist.RepeatMode repeatMode = loadRepeatMode();
                        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                        Playlist newPlaylist = Audio131241_PlaylistManager.getCurrentPlaylist();
                        if (newPlaylist != null) {
                            // The new list takes the stored modes before setPlaylistFromManager so
                            // the service receives them.
                            playlist = newPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;

                            setPlaylistFromManager(playlist);
                            refreshTrackList();
                            updateShuffleIcon(loadShuffleMode());
                            updateRepeatIcon(loadRepeatMode());

                            if (wasSameAsPlaying) {
                                audioService.setPlaylist(playlist);
                                audioService.startIndex = 0;
                            }
                        }

                        hideRefreshSpinner();
                    } else if ("com.talvalia.anna.tamer.hossny2018.Audio131241.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    } else {
                        if ("com.talvalia.anna.tamer.hossny2018.Audio131241.PlaylistManager.broadcast.ERROR".equals(action)) {
                            String value = intent.getStringExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.STATUS");
                            if (value != null) {
                                switch (PlaylistStatus.valueOf(value)) {
                                    case ERROR_EXPANDING:
                                        hideRefreshSpinner();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                } else {
                    expandPlaylist();
                }
            } else {
                wasSameAsPlaying = true;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSameAs(playlist)) {
                        wasSameAsPlaying = false;
                    }
                } else {
                    wasSameAsPlaying = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio131241_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistFromManager(playlist);
                    refreshTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // A successfully loaded list is saved straight back to the JSON file.
                    savePlaylist();

                    if (wasSameAsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A paused service playing this list resumes the blinking time display, as on
                    // reconnect.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
        }
    }
}

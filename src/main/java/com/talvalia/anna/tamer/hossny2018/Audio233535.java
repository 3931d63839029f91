/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * hands it to a bound AudioService that does the playing, while the screen mirrors the service on
 * a seek bar, a title and play/pause buttons. onStart binds the audio and cache services and
 * registers three broadcast receivers, and onStop saves, unbinds and unregisters them, so those
 * two lifecycle calls must stay paired. An expandable playlist goes through the playlist manager
 * service, whose LOADED and EXPANDED broadcasts replace the playlist field and re-sync it with the
 * service. Context-menu picks lead to cache downloads, a track-info dialog, sharing, and a
 * two-step permission chain for setting ringtone, notification or alarm sounds.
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
import android.content.res.AssetFileDescriptor;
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
import android.widget.AdapterView;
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
 * Serves as the click listener for the transport buttons and as the PlaylistAdapter's item-click
 * and track-menu listener, so row taps arrive in onItemClick and long-press menus are built in
 * onCreateTrackMenu. Shuffle and repeat modes live in a named shared preferences file and are
 * pushed to both the local and the service playlists whenever they change.
 */
public class Audio233535 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{

    //region Variables

    //region Statics
    //------------------------------------------------------------------------------------
    private static AndromoActivity.ParentReachability sharedHelper = new AndromoActivity.ParentReachability();
    //endregion


    //region Instance Variables
    //------------------------------------------------------------------------------------
    int appNameId = -1;

    /**
     * Holds the last vibrant swatch from onToolbarSwatchReady. It is written only there, and at
     * that moment it is painted onto the controls bar.
     */
    private int toolbarColor;

    /**
     * These two fields hold a ringtone request while it waits for permission. Type is the
     * context-menu group (1 ringtone, 2 notification, 3 alarm) and item is the playlist position;
     * -1 in either means nothing is pending. They carry the request across the asynchronous
     * settings screen and the permission dialog back to setAsRingtone, and every exit path resets
     * both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    /**
     * Re-read from PodcastPreferences on every onStart; until then it holds STREAM.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The playlist this screen shows and edits. It is replaced wholesale: by a freshly built list
     * in onCreate, by the manager's LOADED or EXPANDED broadcasts, or by the service's own object
     * when both are the same list. Code must not keep an older reference across those events,
     * because the adapter is pointed at the new object each time.
     */
    private Playlist playlist;

    /**
     * Mirrors the last text passed to setTrackTitle. It is saved in the instance state, and it is
     * compared with the no_track string to decide whether a stopped track should blank the title.
     */
    private String statusText;

    /**
     * A single reusable Toast, so repeated mode changes replace the visible text instead of
     * queueing a new toast each time.
     */
    private Toast toast = null;

    /**
     * primaryColor tints the transport buttons and time texts, and accentColor tints the shuffle
     * and repeat indicators in their off state. Both start as near-white with alpha 0xDF and are
     * replaced in applyThemeColors, which onCreate calls.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * Set in onServiceConnected and cleared on disconnect or in onStop. playTrack reads it to
     * decide whether it must bind again.
     */
    private boolean serviceBound = false;

    /**
     * True from the moment bindService is called. Together with serviceBound it stops onStart from
     * binding twice, and it tells onStop that an unbind is due even if the connection never
     * completed.
     */
    private boolean serviceStarting = false;

    /**
     * Feature switches checked both when the track context menu is built and when an item from it
     * is handled, so a disabled action is neither offered nor run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the toolbar share action is pinned as an icon or
     * removed.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Phase of the paused-time blink; each tick of blinkHandler applies it to the elapsed-time
     * view and then flips it.
     */
    private boolean blinkOn = false;

    /**
     * Created along with the activity on the main thread, so it posts to the main looper. The
     * track-info paths use it to touch dialogs and fields from the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; it stays -1 if no display is returned.
     */
    private int lastDisplayRotation = -1;

    /**
     * Set while a non-configuration instance is being handed over and cleared again in onPause.
     */
    private boolean retainingConfiguration;

    /**
     * A pending request to start the first track once both a playlist and a bound service exist.
     * onCreate resets it to false; refreshList and onServiceConnected consume it.
     */
    private boolean startProgressWhenReady;

    /**
     * needRefreshAction decides whether the options menu keeps the refresh action, and
     * playlistIsExpandable says whether the track arrays need the manager service. Both are saved
     * across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistIsExpandable;
    /**
     * The refresh action whose expanded action view serves as the busy indicator. It is null
     * before the menu is built or when the action has been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the busy indicator that arrived before refreshMenuItem existed;
     * onCreateOptionsMenu replays it and it is saved across recreation.
     */
    private boolean startProgressWhenActionReady;

    /**
     * The list and its linear layout manager. saveListPosition and refreshList use the manager to
     * store and restore the first visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    //------------------------------------------------------------------------------------
    //endregion


    //region Services and Receivers
    //------------------------------------------------------------------------------------
    private AudioService audioService;
    /**
     * Set when the cache service connects and nulled in onStop. Cache actions check it and fall
     * back to sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers one
     * only when the field is null, and onStop unregisters it and sets the field back to null, so
     * no receiver is registered twice or leaked.
     */
    private AudioServiceReceiver audioServiceReceiver = null;
    private SetRingtoneReceiver setRingtoneReceiver = null;
    private PlaylistManagerReceiver playlistManagerReceiver = null;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheServiceHolder cacheListener;
    private boolean cacheServiceBound;

    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheCheckTask cacheCheckTask;
    //------------------------------------------------------------------------------------
    //endregion


    //region Track Info
    //------------------------------------------------------------------------------------
    private View trackInfoView;
    /**
     * True while the track-info dialog should be showing. It is restored from the saved state and
     * cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * The track-info text fields are filled by showTrackInfo and bound by onPrepareDialog; an
     * empty or null field hides its heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is parceled into the saved state so the next
     * onCreate knows a fetch was cut short, which makes it ask the manager for a load with a
     * maxAge of zero.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info task. It is cancelled in onDestroy and when the progress dialog is
     * cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri that hasNewHtml compares against to skip a repeat metadata fetch; it is saved to and
     * restored from the instance state. Being volatile, writes to it are visible to other threads
     * without locking.
     */
    volatile String lastBadHtml;
    //------------------------------------------------------------------------------------
    //endregion


    //region Views
    //------------------------------------------------------------------------------------
    private SeekBar seekBar;

    /**
     * Lazily looked-up views. The setters fetch them by id on first use, and onStop or playTrack
     * null some of them so the next use finds them again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Only one of the two is visible at a time, as chosen by updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    //------------------------------------------------------------------------------------
    //endregion


    //endregion


    //region Abstract Method Implementations
    //---------------------------------------------------------------------------------------------------------------------------------
    @Override
    public String[] getParentClassNamesArray()
    {
        // Names of the parent activity classes for up navigation, read from a string-array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the static reachability helper with a fixed style key; all instances of
        // this class share that one helper.
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    //---------------------------------------------------------------------------------------------------------------------------------
    //endregion


    //region methods
    //======================================================================================================================================
    //region Activity Lifecycle methods
    //---------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the controls, the list and the playlist. A non-expandable playlist is built at
        // once from four parallel string-array resources. An expandable one is requested from the
        // manager service and arrives later by broadcast, so playlist can still be null when this
        // method returns and must be null-checked everywhere else.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio233535_activity_title);

        // Inflate the control layout and give it a listener
        //----------------------------------------------------------------------------
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The control layout is swapped in before inflating. NO_ID leaves the inflated root
            // with the id its own layout gives it, instead of overriding it.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if it is not already cached, and a listener is attached
        // only when the view exists, so a layout lacking a control still works.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        //----------------------------------------------------------------------------

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip
        // re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name resource id is resolved once and reused later by the share fallbacks.
        if (appNameId == -1)
        {
            appNameId = AppInfo.getAppNameResId(this);
        }

        boolean gettingInfo = false;

        // Restores track-info and toolbar state after recreation. A parceled item means an info
        // fetch was interrupted, which sets gettingInfo.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
            {
                gettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Repaints the title right away, so the restored text appears before the service
                // reconnects.
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-start is never carried across recreation; it is only set again by later code.
        startProgressWhenReady = false;

        // A load is started here only when the manager is not already loading or expanding;
        // otherwise its pending broadcast will deliver the playlist to PlaylistManagerReceiver.
        if (!Audio233535_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this,
                            R.array.Audio233535_track_types,
                            R.array.Audio233535_track_files);
            if (playlistIsExpandable)
            {
                needRefreshAction = true;
                // maxAge is 0 when the track-info dialog is showing or being fetched, and
                // otherwise 24*60*60*1000 = 86,400,000 ms, one day. The manager receives it as
                // MAX_AGE_MILLISECS.
                loadPlaylist(showingTrackInfo || gettingInfo ? 0 : 24L * 60L * 60L * 1000L);
            } else
            {
                // A fixed playlist is built from the files, titles, descriptions and types arrays,
                // with the saved shuffle and repeat modes. The tag and ownerClass set here match
                // the ones expandPlaylist uses.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.tag = "Audio233535/playlist_590947_605300_233535";
                playlistBuilder = playlistBuilder.withTracks(this,
                                R.array.Audio233535_track_files,
                                R.array.Audio233535_track_titles,
                                R.array.Audio233535_track_descriptions,
                                R.array.Audio233535_track_types);
                playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getSavedShuffleMode();
                playlistBuilder.repeatMode = getSavedRepeatMode();
                playlistBuilder.ownerClass = this.getClass().getName();
                playlist = playlistBuilder.build();
                refreshList();
            }
        } else
        {
            // The manager is busy. On a fresh start, expandability is worked out so that the
            // refresh action is offered; after recreation the restored flags are kept.
            if (savedInstanceState == null)
            {
                playlistIsExpandable = Playlist.isExpandable(this,
                                R.array.Audio233535_track_types,
                                R.array.Audio233535_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // If an expansion is running, the busy indicator is shown; showRefreshIcon defers this
            // until the menu exists.
            if (Audio233535_PlaylistManager.isExpanding(this))
            {
                showRefreshIcon();
            }
        }

        // Music player needs music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is recorded when a display is available.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastDisplayRotation = display.getRotation();
        }

        // -1 means the colors are taken from the toolbar theme rather than from a palette swatch.
        applyThemeColors(-1);

    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is refreshed on each start, in case preferences changed while the screen
        // was stopped.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor mid-bind. BIND_AUTO_CREATE creates the service if
        // needed, and the START action and player type ride on the binding intent.
        if ((!serviceBound) && (!serviceStarting))
        {
            serviceStarting = true;
            Intent playIntent = new Intent("com.talvalia.anna.tamer.hossny2018.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start with no guard; onStop unbinds it with no guard
        // either, which keeps the two calls balanced.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            // Service broadcasts are registered with a permission string, so only senders holding
            // that permission reach this receiver. The null scheduler means onReceive runs on the
            // main thread.
            IntentFilter filter = new IntentFilter("com.talvalia.anna.tamer.hossny2018.broadcast.STATE_CHANGED");
            filter.addAction("com.talvalia.anna.tamer.hossny2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talvalia.anna.tamer.hossny2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.talvalia.anna.tamer.hossny2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.talvalia.anna.tamer.hossny2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter, "com.talvalia.anna.tamer.hossny2018.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            }
        }

        if(setRingtoneReceiver == null)
        {
            // Result broadcasts from SetRingtoneService, for success and for error.
            IntentFilter filter = new IntentFilter("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if(playlistManagerReceiver == null)
        {
            // Result broadcasts from the playlist manager for load, save, expand and error;
            // PlaylistManagerReceiver handles them.
            IntentFilter filter = new IntentFilter("com.talvalia.anna.tamer.hossny2018.Audio233535.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talvalia.anna.tamer.hossny2018.Audio233535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talvalia.anna.tamer.hossny2018.Audio233535.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talvalia.anna.tamer.hossny2018.Audio233535.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talvalia.anna.tamer.hossny2018.Audio233535.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // While the service is not yet bound this only disables the seek bar; onServiceConnected
        // calls it again once audioService is set.
        updateSeekBar();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        // The keys written here must match the reads in onCreate exactly, or the restored fields
        // silently stay null or zero.
        super.onSaveInstanceState(state);

        // Written only when non-null, because onCreate treats the mere presence of this key as an
        // interrupted fetch.
        if (gettingTrackInfoItem != null)
        {
            state.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing; otherwise the key is
        // absent and onCreate reads the default 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is handing over an instance; onPause clears the mark.
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list scroll position and player state are saved here, because the process may be
        // killed at any point after onPause.
        saveListPosition();
        retainingConfiguration = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if(playlistIsExpandable)
        {
            // An expandable playlist is saved unless the manager is already saving or expanding
            // it, which avoids two writes to the same file.
            if(!Audio233535_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // Stops the background cache check so it does not touch the services after they are
        // unbound.
        if (cacheCheckTask != null)
        {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // Stops blinking while the screen is not visible; the service connection restarts it if
        // the service is paused.
        blinkHandler.stop();
        // Unbinds when bound or when a bind was requested; both flags are reset so the next
        // onStart binds again.
        if (serviceBound || serviceStarting)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // Matches the unconditional bind in onStart. audioCacheService is cleared so that cache
        // actions fall back to intents until it reconnects.
        unbindService(cacheServiceConnection);
        audioCacheService = null;

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Drops cached views so they are looked up again. A null titleView also makes
        // updateSeekBar copy the service's track title on its next call.
        titleView = null;
        seekBar = null;

        // Collapses the busy indicator and clears any pending request to show it.
        hideRefreshIcon();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancels any running info fetch so its callback cannot post into a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable playlists, the manager's stored status is read: EXPANDED starts a fresh
        // expansion and SAVED a load with a one-day maxAge; any other status does nothing here.
        if (playlistIsExpandable)
        {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio233535_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
    //---------------------------------------------------------------------------------------------------------------------------------
    //endregion


    //region Miscellaneous methods
    //---------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void setContentView()
    {
        // Supplies the layout that holds the list, the music_controls stub and the ad container.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantSwatch, int mutedSwatch)
    {
        // -1 means there is no vibrant swatch, so the controls bar keeps its color. The muted
        // swatch still goes to applyThemeColors, where -1 means the theme colors are used.
        if (vibrantSwatch != -1)
        {
            toolbarColor = vibrantSwatch;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(mutedSwatch);
    }
    //---------------------------------------------------------------------------------------------------------------------------------
    //endregion


    //region Playlist methods
    //------------------------------------------------------------------------------------
    private void refreshList()
    {
        // Creates the adapter on first use and otherwise points it at the current playlist, then
        // restores the saved scroll row and, if requested, starts playback.
        if (recyclerView != null)
        {
            PlaylistAdapter adapter;

            if (recyclerView.getAdapter() == null)
            {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio233535);
                recyclerView.setAdapter(adapter);
            } else
            {
                adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to our previously cached position
            int savedPosition = 0;
            // listIndex is the first fully visible row written by saveListPosition; it is 0 when
            // absent.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                savedPosition = prefs.getInt("listIndex", 0);
                if(layoutManager != null)
                {
                    layoutManager.scrollToPosition(savedPosition);
                }
            }

            // Auto-start happens only if the service is stopped, or paused on a different
            // playlist; a paused same list is left to resume. The flag is cleared only once a
            // service exists, so a request made before binding survives for onServiceConnected.
            if (startProgressWhenReady)
            {
                if (playlist != null)
                {
                    if (audioService != null)
                    {
                        Playlist aPlaylist = audioService.getPlaylist();
                        boolean same = playlist.isSameAs(aPlaylist);

                        if (audioService.isStopped() || ( audioService.isPaused() && !same ))
                        {
                            playTrack(0);
                        }
                        startProgressWhenReady = false;
                    }
                }
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // NO_POSITION, as with an empty list or no fully visible row, is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
            {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    // Along with the row, the player state name and current index are stored in
                    // the activity's private preferences. commit writes synchronously, before
                    // onPause returns.
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    //------------------------------------------------------------------------------------
    //endregion


    //region Playlist Management methods
    //---------------------------------------------------------------------------------------------------------------------------------

    // PlaylistManager BroadcastReceiver
    //=================================================================================================================================
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // LOADED and EXPANDED both adopt the manager's current playlist, reapply the saved
            // modes and re-sync the service. LOADED also saves the list, and NOT_LOADED falls back
            // to a full expansion from the resource arrays.
            String action = intent.getAction();

            if("com.talvalia.anna.tamer.hossny2018.Audio233535.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // serviceMatches is judged against the old playlist before it is replaced. It is
                // false with no service or when the service holds a different list; a service with
                // no playlist counts as matching.
                boolean serviceMatches = true;
                if((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    serviceMatches = false;
                }
                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();
                // The playlist is read from the manager's static current slot; null leaves
                // everything unchanged.
                Playlist newPlaylist = Audio233535_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // The saved preference modes override whatever modes the loaded playlist
                    // carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The adopted list is persisted; savePlaylist also places it back in the
                    // manager's current slot.
                    savePlaylist();
                    if(serviceMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if(audioService != null)
                    {
                        // If the service is paused on this list, blinking of the elapsed time
                        // resumes.
                        if(isPlaylistPlaying())
                        {
                            if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            {
                                if(blinkHandler != null)
                                {
                                    blinkHandler.start();
                                }
                            }
                        }
                    }
                }
            } else if("com.talvalia.anna.tamer.hossny2018.Audio233535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing could be loaded, so the list is rebuilt from resources through the
                // manager, and the busy indicator is shown.
                expandPlaylist();
            } else if("com.talvalia.anna.tamer.hossny2018.Audio233535.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as LOADED, but without saving, since the expand request already
                // asked the manager to save after expanding.
                boolean serviceMatches = true;
                if((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    serviceMatches = false;
                }
                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio233535_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if(serviceMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Expansion has finished, whether or not a playlist came back, so the busy
                // indicator is stopped.
                hideRefreshIcon();
            } else if("com.talvalia.anna.tamer.hossny2018.Audio233535.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // We don't currently do anything for this event
            } else if("com.talvalia.anna.tamer.hossny2018.Audio233535.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // STATUS holds a PlaylistStatus name, and valueOf throws IllegalArgumentException
                // for a name that matches no constant. Only ERROR_EXPANDING changes anything here:
                // it clears the busy indicator.
                String statusString = intent.getStringExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.STATUS");
                if(statusString != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch(playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    //=================================================================================================================================

    //---------------------------------------------------------------------------------------------------------------------------------

    // Hands a freshly loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Both callers assign playlist = newPlaylist before calling, so the field and the argument
        // are the same object here. If the service list isEqualTo it, no index is carried over. If
        // the list differs but isSameAs it, the service's current track is carried into the new
        // list. A service list that matches neither check makes the method return without touching
        // the service.
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.prepare();
                if(!servicePlaylist.isEqualTo(playlist))
                {
                    if(!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is kept if its item still matches the track being
                    // played. Otherwise newPlaylist is searched by item, then by uri. Example: the
                    // service is at index 3 but its playing track sits at index 5 in the new list,
                    // so indexOf returns 5.
                    int currentIndex = servicePlaylist.currentIndex();
                    if((currentIndex == -1) || !AudioItem.isSameTrack(servicePlaylist.itemAt(currentIndex), audioService.getCurrentItem()))
                    {
                        currentIndex = -1;
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if(serviceItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if(currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOf(serviceItem.uri);
                            }
                        }
                    }
                    // An index of -1, or one outside the list, leaves newPlaylist's own current
                    // index unchanged.
                    if(newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied so the adapter can show the right state
                // for the adopted list.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void loadPlaylist(long maxAge)
    {
        // Launch the PlaylistManager service
        Intent msgIntent = new Intent("com.talvalia.anna.tamer.hossny2018.Audio233535.PlaylistManager.action.LOAD", null, this, Audio233535_PlaylistManager.class);
        // Runs asynchronously: the manager answers with a LOADED or NOT_LOADED broadcast. The file
        // name must match the one used by savePlaylist and expandPlaylist.
        msgIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME", "Audio233535_playlist.json");
        msgIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(msgIntent);
    }

    private void savePlaylist()
    {
        // Launch the PlaylistManager service
        Intent msgIntent = new Intent("com.talvalia.anna.tamer.hossny2018.Audio233535.PlaylistManager.action.SAVE", null, this, Audio233535_PlaylistManager.class);
        msgIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME", "Audio233535_playlist.json");
        // The playlist reaches the manager through its static current slot, set before the service
        // starts, because the intent carries only the file name.
        Audio233535_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
    }

    private void expandPlaylist()
    {
        // Launch the PlaylistManager service
        Intent msgIntent = new Intent("com.talvalia.anna.tamer.hossny2018.Audio233535.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio233535_PlaylistManager.class);
        // The manager is seeded with a list built without the track arrays but with the same tag,
        // modes and owner used in onCreate. The resource ids below let the service fill it. The
        // intent is built with the application context.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.tag = "Audio233535/playlist_590947_605300_233535";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClass = this.getClass().getName();
        Audio233535_PlaylistManager.setCurrentPlaylist(builder.build());
        msgIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio233535_track_files);
        msgIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio233535_track_titles);
        msgIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio233535_track_descriptions);
        msgIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio233535_track_types);
        msgIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME", "Audio233535_playlist.json");
        // Asks the manager to save after expanding, which is why the EXPANDED handler does not
        // save again.
        msgIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);
        // The busy indicator stays on until an EXPANDED broadcast or an ERROR_EXPANDING status
        // hides it.
        showRefreshIcon();
    }
    //---------------------------------------------------------------------------------------------------------------------------------
    //endregion


    //region Service Connection
    //---------------------------------------------------------------------------------------------------------------------------------
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is cast to this app's ServiceBinder, which holds a reference to the
            // service object; serviceBound is set before any UI refresh.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Now that audioService is set, the seek bar can be enabled and filled if the service
            // is on this list.
            updateSeekBar();

            // Make sure we start the blink timer if the audio is paused
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkHandler != null)
                {
                    blinkHandler.start();
                }
            }

            // Reconciles the two playlists. If the service has a non-empty list that isSameAs
            // ours, its object is adopted so both share one instance and its current index. If the
            // service list is missing or empty, it is given ours. A different non-empty list is
            // left playing untouched.
            if ((playlist != null) && (audioService != null))
            {
                Playlist aPlaylist = audioService.getPlaylist();
                if ((aPlaylist != null) && (aPlaylist.size() != 0))
                {
                    if (playlist.isSameAs(aPlaylist))
                    {   // Same playlist, so adopt the service's copy
                        playlist = aPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(aPlaylist);
                        }
                    }
                } else
                {   // Service playlist is missing or empty, so set to ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Start playback if it was requested before the service was ready
                if (startProgressWhenReady)
                {
                    // A playback request made before binding finished is honored now.
                    playTrack(0);
                    startProgressWhenReady = false;
                }
            }

            // The indicators show the saved preferences, not the service's modes.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService still points at the last instance until
            // onDestroy.
            serviceBound = false;
        }
    };
    //---------------------------------------------------------------------------------------------------------------------------------
    //endregion


    //region Cache Binding
    //---------------------------------------------------------------------------------------------------------------------------------
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // As soon as it connects, the cache service is pointed at this activity's own cache
            // file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Audio233535_cache.dat");

        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Drops the listener along with the bound flag; audioCacheService itself is nulled in
            // onStop.
            cacheServiceBound = false;
            cacheListener = null;
        }
    };
    //---------------------------------------------------------------------------------------------------------------------------------

    // True when the cache service knows the file for this uri and it exists on disk
    private boolean isCachedFile(String uri)
    {
        // The order of the checks matters: getFilePath is reached only once the service is bound
        // and the uri is non-null and non-empty.
        return ((audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getFilePath(uri)).exists());
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    //---------------------------------------------------------------------------------------------------------------------------------
    //endregion


    //region Blinking Cursor and Seekbar methods and data
    //---------------------------------------------------------------------------------------------------------------------------------
    //region Blinking Cursor and Seekbar data
    //******************************************************************************************************************************
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Alternates the elapsed-time text between visible and hidden while paused. Visibility
            // is set from blinkOn before flipping it, so a tick with blinkOn false hides the text.
            // Code that stops the timer sets the view VISIBLE itself, so it does not stay on a
            // hidden phase.
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Reschedules itself once a second through the seek bar's message queue while the
            // service reports playing. It stops when playback stops, when seekBar has been nulled,
            // or when there is no service.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means no position is known: the bar gets -1, which
                    // setProgress clamps to its minimum, and the label reads 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    //******************************************************************************************************************************
    //endregion


    //region seekBar helper methods
    //******************************************************************************************************************************
    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view cannot be found, so the title still reaches the
        // saved state.
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    private void updateSeekBar()
    {
        // The seek bar is re-fetched by id on every call. It is enabled only when the service
        // plays this screen's playlist; otherwise it is just disabled and the play/pause buttons
        // are left alone.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // The bar's max and its progress both come from the service in the same units,
                    // and TimeFormatter turns them into the labels.
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // A null titleView means the title has not been set since the last onStop or
                    // playTrack, so the service's title is used.
                    if (titleView == null)
                    {
                        String serviceStatusText = audioService.getTrackTitle();
                        setTrackTitle(serviceStatusText);
                    }

                    // The bar and the label are synced to the current position; -1 shows as 0 and
                    // 0:00.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    } else
                    {
                        setTotalTime("0:00");
                    }

                    // The once-a-second progress loop is started only while playing; the Playing
                    // broadcast calls this method again when playback resumes.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. Only user drags seek the service, and
                // only when it plays this list; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if ((fromUser) && (audioService != null))
                        {
                            if (isPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                // The buttons are synced to the service state while it is on this list.
                updatePlayPauseButtons(audioService.isPlaying());
            } else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    // True when the service is playing this activity's playlist
    private boolean isPlaylistPlaying()
    {
        // Only list identity is checked, not the playback state, so this is also true while the
        // service is paused or stopped on this list.
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void setCurrentTime(String time)
    {
        // The view is looked up lazily, and the text is dropped when the layout has no such view.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause shows only when the service is playing this screen's list; while it plays another
        // list, this screen shows play.
        boolean playlistPlaying = isPlaying && isPlaylistPlaying();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playlistPlaying)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playlistPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    //******************************************************************************************************************************
    //endregion


    //---------------------------------------------------------------------------------------------------------------------------------
    //endregion


    //region Callback methods
    //---------------------------------------------------------------------------------------------------------------------------------

    // OnClick Handler
    //=================================================================================================================================
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            // The view id selects the action; a null view is ignored.
            int id = view.getId();
            if (id == R.id.play)
            {
                // Play first points the service at this screen's playlist, then starts from its
                // current index, or 0 with no playlist. Each intent uses the action string the
                // service itself supplies.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio233535.this, audioService.getClass());
                    playIntent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.TRACK_INDEX", (playlist != null) ? playlist.currentIndex() : 0);
                    playIntent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio233535.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio233535.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev)
            {
                // When the service plays this list, prev and next go through it. Otherwise only
                // the local current index moves, and the list redraws to reflect it.
                if (isPlaylistPlaying())
                {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, Audio233535.this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio233535.this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle)
            {
                // The saved mode is the current state: SEQUENTIAL turns shuffle on and anything
                // else turns it off, each with a toast.
                ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else
                {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, reading the current mode from
                // preferences.
                RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    //=================================================================================================================================

    //---------------------------------------------------------------------------------------------------------------------------------

    // OnItemClick Handler
    //=================================================================================================================================
    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0)
        {
            playTrack(position);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }
    //=================================================================================================================================

    //---------------------------------------------------------------------------------------------------------------------------------

    // TrackMenu listener
    //=================================================================================================================================
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        // Each entry's group id is the action code and its item id is the playlist position;
        // onContextItemSelected decodes both. Group 6 is track info and 1 to 4 are ringtone,
        // notification, alarm and share; addCacheMenuItems adds the cache entries.
        if ((playlist != null) && (playlist.isValidIndex(position)))
        {
            AudioItem audioItem = playlist.itemAt(position);
            if(audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                // Track info and the cache entries need a real item; with a null item, only the
                // sound and share entries remain, under a generic header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                addCacheMenuItems(menu, position, audioItem, audioCacheService);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only when hasTelephony reports a phone radio, or when no
            // TelephonyManager exists.
            if ((ringtoneEnabled) && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    //=================================================================================================================================

    //---------------------------------------------------------------------------------------------------------------------------------
    //endregion


    //region Track methods
    //---------------------------------------------------------------------------------------------------------------------------------
    private void playTrack(int position)
    {
        // Marks the position as current, then, if the adapter has an item there and a service
        // exists, hands the playlist over and sends a play intent with that index.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        // The adapter's item serves only as a check that the position is valid; the service gets
        // the index, not the item.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if ((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio233535.this, audioService.getClass());
            playIntent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.TRACK_INDEX", position);
            startService(playIntent);
            // titleView is nulled so the next updateSeekBar copies the new track's title from the
            // service.
            titleView = null;
            // When unbound, the same play intent is used to bind, and onServiceConnected refreshes
            // the seek bar; when bound, the refresh happens now.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                updateSeekBar();
            }
        }
    }
    //---------------------------------------------------------------------------------------------------------------------------------
    //endregion


    //region Menu methods
    //---------------------------------------------------------------------------------------------------------------------------------

    // OnCreateOptionsMenu
    //=============================================================
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the options menu, then keeps or removes the share and refresh actions based on
        // the flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is pinned to the toolbar with the share icon; otherwise it is
        // removed.
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        // Refresh is kept only when needRefreshAction is set. The item is stored so
        // showRefreshIcon and hideRefreshIcon can expand and collapse its action view, and a busy
        // request made earlier is replayed now.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenActionReady)
            {
                showRefreshIcon();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    //=============================================================

    //-------------------------------------------------------------

    // OnPrepareOptionsMenu
    //=============================================================
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each time the menu opens, the sub-item matching the saved shuffle mode is checked.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                ShuffleMode shuffleMode = getSavedShuffleMode();
                MenuItem subItem = subMenu.findItem((shuffleMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }
        // Any repeat mode other than the three known ones falls back to checking off.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                RepeatMode repeatMode = getSavedRepeatMode();
                MenuItem subItem = null;
                switch (repeatMode)
                {
                    case OFF:
                        subItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        subItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        subItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        subItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    //=============================================================

    //-------------------------------------------------------------

    // OnOptionsItemSelected
    //=============================================================
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items that are not handled fall through to super.
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.share:
            {
                // With a service track, the share text is listening_to(title) plus the item's uri
                // when it has a url, and the no_track placeholder title is skipped. Otherwise it
                // is built from the local current item. If still empty, it becomes
                // listening_to(app name).
                String shareTitle = "";
                if ((audioService != null) && audioService.hasTrack())
                {
                    String serviceTitle = audioService.getTrackTitle();
                    if ((serviceTitle != null) && (serviceTitle.length() > 0) && (!serviceTitle.equals(getString(R.string.no_track))))
                    {
                        shareTitle = getString(R.string.listening_to, serviceTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null)
                    {
                        if(currentItem.hasUrl())
                        {
                            if (shareTitle.length() > 0)
                            {
                                shareTitle += " ";
                            }
                            shareTitle += currentItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.currentIndex() != -1))
                {
                    AudioItem aItem = playlist.getCurrentItem();
                    shareTitle = buildNowPlayingText(aItem);
                }
                // An empty text falls back to the app name, so the share sheet never gets an empty
                // message.
                shareTitle = (shareTitle.length() == 0) ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : shareTitle;
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                startActivity(sharingIntent);
                handled = true;
            }
            break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio233535.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // The scroll row is saved before the playlist is rebuilt, so refreshList can restore
            // it when the EXPANDED broadcast arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat items act only when there is a playlist.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // This always shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        return (handled) || super.onOptionsItemSelected(item);
    }
    //=============================================================

    //-------------------------------------------------------------

    // OnContextItemSelected
    //=============================================================
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;

        // The item id carries the playlist position set in onCreateTrackMenu and the group id
        // carries the action; INVALID_POSITION skips handling.
        int position = item.getItemId();
        if (position != AdapterView.INVALID_POSITION)
        {
            switch (item.getGroupId())
            {
                // For a ringtone type without WRITE_SETTINGS (API 23 and up), the user is first
                // sent to the system settings screen; otherwise it goes straight to the storage
                // permission step. The group number 1 to 3 doubles as the pending type and as the
                // permission request code.
                case 1:
                    if(ringtoneEnabled)
                    {
                        if(canWriteSettings())
                        {
                            requestRingtonePermission(1, position);
                        } else
                        {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:  // Notification sound
                    if(notificationSoundEnabled)
                    {
                        if(canWriteSettings())
                        {
                            requestRingtonePermission(2, position);
                        } else
                        {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:  // Alarm sound
                    if(alarmSoundEnabled)
                    {
                        if(canWriteSettings())
                        {
                            requestRingtonePermission(3, position);
                        } else
                        {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Shares one row's text built by buildNowPlayingText, with a toast when there is
                // no playlist or no item at that position.
                case 4:
                    if (shareEnabled)
                    {
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.itemAt(position);
                            if (audioItem != null)
                            {
                                String sendMsg = buildNowPlayingText(audioItem);
                                sendMsg = (sendMsg.length() == 0) ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : sendMsg;
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, sendMsg);
                                sendIntent.setType("text/plain");
                            } else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Track info remembers the item and opens the progress dialog; onPrepareDialog for
                // id 3 starts the actual fetch.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null)
                        {
                            audioItem.source.isLive();
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 request a download and differ only in the final flag and the
                // AUTOPLAY extra, which is true for 11. A bound cache service is called directly;
                // otherwise a DOWNLOAD intent is sent. Live or non-downloadable items are skipped.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.itemAt(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.requestDownload(audioItem.uri, false, true);
                            } else
                            {
                                Intent intent = new Intent("com.talvalia.anna.tamer.hossny2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.itemAt(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.requestDownload(audioItem.uri, false, false);
                            } else
                            {
                                Intent intent = new Intent("com.talvalia.anna.tamer.hossny2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; no intent fallback exists
                // for it.
                case 13:
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen row.
                case 14:
                    playTrack(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Group 16 pauses and 17 stops, but only when the service plays this list and the
                // chosen row is its current track.
                case 16:
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                            if (playing)
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio233535.this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    break;
                case 17:
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                            if (playing)
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio233535.this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    break;
                // For the current track, playback restarts at 0 and its saved cache progress is
                // zeroed. For any other row only the saved progress is reset, which needs the
                // cache service. The list redraws when either happened.
                case 18:
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                            boolean didSomething = false;
                            if (playing)
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                didSomething = true;
                                if (audioCacheService != null)
                                {
                                    audioCacheService.setProgress(playlist.urlAt(position), 0);
                                }
                            } else if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.urlAt(position), 0);
                                didSomething = true;
                            }
                            if (didSomething)
                            {
                               RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if(adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Deletes the cached file, either directly or through a DELETE intent when the
                // cache service is unbound.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else
                            {
                                Intent intent = new Intent("com.talvalia.anna.tamer.hossny2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Unknown groups return super's answer directly, skipping the handled flag.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        return (handled) || super.onContextItemSelected(item);
    }
    //=============================================================
    //---------------------------------------------------------------------------------------------------------------------------------
    //endregion


    //region Dialog methods
    //---------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs opened by showDialog: 2 is the track-info dialog and 3 the indeterminate
        // progress shown while info is fetched.
        Dialog dialog = null;
        switch (id)
        {
            case 2:  // Track info
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(Audio233535.this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:   // Getting track info
                // Progress dialog shown while the info task runs; showTrackInfo removes it.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling it cancels the fetch, clears the item and removes the managed dialog
                // so the next showDialog(3) builds a new one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs each time a managed dialog is shown. For id 3 this is where the fetch starts, so
        // reopening the dialog starts a new fetch.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:  // Track info
                // The title always shows, with a placeholder when empty. Artist, album, year,
                // stream stats and description each show their heading, divider and text only when
                // non-empty, and hide all three otherwise.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView text1 = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text1 != null)
                    {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        {
                            text1.setText(trackInfoTitle);
                        } else
                        {
                            text1.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text1 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text1 != null)
                        {
                            text1.setText(trackInfoArtist);
                            text1.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text1 != null)
                        {
                            text1.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text1 = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text1 != null)
                        {
                            text1.setText(trackInfoAlbum);
                            text1.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text1 != null)
                        {
                            text1.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text1 = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text1 != null)
                        {
                            text1.setText(trackInfoYear);
                            text1.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text1 != null)
                        {
                            text1.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text1 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text1 != null)
                        {
                            text1.setText(trackInfoShoutcast);
                            text1.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text1 != null)
                        {
                            text1.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text1 = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text1 != null)
                        {
                            text1.setText(trackInfoDescription);
                            text1.setVisibility(View.VISIBLE);
                            // The description block also restores the dialog's saved scroll
                            // position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // scrollTo is posted so it runs after the dialog has laid out its
                                // content.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (text1 != null)
                        {
                            text1.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:   // Getting track info
                // The fetch is chosen by source: live streams fetch stream metadata, assets go
                // through a file descriptor, and other items go to FileInfoTask by uri. Each task
                // reports to a closure holding this activity and the item.
                AudioItem audioItem = gettingTrackInfoItem;
                if (audioItem != null)
                {
                    // A live uri that last gave bad html is not fetched again; the dialog opens
                    // with empty stream status instead.
                    if (audioItem.source.isLive())
                    {
                        // Metadata only
                        if (hasNewHtml(audioItem.uri))
                        {
                            gettingTrackInfoItem = audioItem;
                            // Metadata listener and task; trackInfoTask is kept so a cancel or
                            // onDestroy can stop it.
                            Audio233535Closure16 listener = new Audio233535Closure16(this, audioItem);
                            MetadataTask task = new MetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        } else
                        {
                            showTrackInfo(audioItem, StreamStatus.empty());
                        }
                    } else
                    {
                        gettingTrackInfoItem = audioItem;
                        Audio233535Closure17 listener = new Audio233535Closure17(this, audioItem);
                        // Assets are read through an AssetFileDescriptor because they are packaged
                        // inside the app, not stored as files.
                        if(audioItem.isAsset())
                        {
                            AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try
                            {
                                String assetFilename = audioItem.uri;
                                // The asset path is folder/uri. For example, folder Audio233535
                                // and uri a.mp3 give Audio233535/a.mp3; there is no prefix when
                                // the folder is null or empty. The fallback folder applies only
                                // when playlist is null.
                                String dir = (playlist != null ? playlist.folder : "Audio233535");
                                if((dir != null) && !"".equals(dir))
                                {
                                    assetFilename = dir + "/" + assetFilename;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(assetFilename);
                                assetInfoTask.execute(assetFd);
                            } catch(IOException e)
                            {
                                // If the asset cannot be opened, the fetch state is cleared and a
                                // closure is posted to the handler rather than run inline.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if(handler != null)
                                {
                                    handler.post(new Audio233535Closure18(this, audioItem));
                                }
                            }
                        } else
                        {
                            // Any other item is read by its uri.
                            FileInfoTask task = new FileInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else if (handler != null)
                {
                    // With no item to fetch, a closure is posted to the handler.
                    handler.post(new Audio233535Closure19(this));
                }
                break;
            default:
                break;
        }
    }
    //---------------------------------------------------------------------------------------------------------------------------------
    //endregion


    //region Data methods
    //---------------------------------------------------------------------------------------------------------------------------------
    private RepeatMode getSavedRepeatMode()
    {
        // Reads the name stored by setRepeatMode, defaulting to OFF's name. valueOf throws
        // IllegalArgumentException if the stored name matches no constant.
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.tamer.hossny2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        // The fallback chain, from the playlist to the service to OFF, applies when no preferences
        // object is returned.
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            } else
            {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private ShuffleMode getSavedShuffleMode()
    {
        // Reads the name stored by setShuffleMode under PLAYLIST_MODE, defaulting to SEQUENTIAL;
        // valueOf throws if the stored name is not a constant.
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.tamer.hossny2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            } else
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        // Applies the mode to the service and the local playlist, redraws the indicator and
        // persists it. A null or empty message skips the toast, which is how menu picks call it.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // The mode is stored in the shared file that getSavedRepeatMode reads, so it survives
        // restarts.
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.tamer.hossny2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private void setShuffleMode(ShuffleMode shuffleMode, String message)
    {
        // Turning shuffle on reshuffles the local list right away; turning it off only sets the
        // mode field here.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        // The service's list is reshuffled too, unless matchesSource reports it comes from the
        // local list, or it is missing.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                if ((playlist != null) ? !servicePlaylist.matchesSource(playlist) : true)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Persisted under PLAYLIST_MODE for getSavedShuffleMode.
        SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.tamer.hossny2018.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        // OFF uses the repeat icon in the accent tint, ONE_TRACK the repeat-one icon in the
        // primary tint, and ALL_TRACKS the repeat icon in the primary tint.
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIndicator(ShuffleMode shuffleMode)
    {
        // SHUFFLE keeps whatever icon is set and only changes the tint to primary; the other modes
        // reset the icon and use the accent tint.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    //---------------------------------------------------------------------------------------------------------------------------------
    //endregion


    //region Notification and Dialog methods
    //---------------------------------------------------------------------------------------------------------------------------------
    private void showToast(String text)
    {
        // Empty or null text is ignored. The single Toast is reused, so rapid taps update its text
        // instead of stacking.
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // One click listener serves both buttons and tells them apart by the which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE; back or a touch outside goes to cancelListener.
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }
    //---------------------------------------------------------------------------------------------------------------------------------
    //endregion


    //region Track Info related methods
    //---------------------------------------------------------------------------------------------------------------------------------
    // True unless this uri is the one that last returned bad html
    private boolean hasNewHtml(String uri)
    {
        return ((uri != null) && (!uri.equals(lastBadHtml)));
    }

    void showTrackInfo(AudioItem item, StreamStatus trackInfo)
    {
        // Called from the info task listeners. It clears the fetch state at once and posts the UI
        // work to the main handler, which removes the progress dialog, fills the fields and shows
        // dialog 2.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    // StreamStatus.empty() is compared by reference, so only that shared instance
                    // counts as having no stream data.
                    if ((trackInfo != null) && (trackInfo != StreamStatus.empty()))
                    {
                        // The platform line separator is used to stack the lines in the dialog's
                        // text fields.
                        String br = System.getProperty("line.separator");
                        if (trackInfo.getStreamTitle().length() > 0)
                        {
                            // When a stream title exists, it follows the item title after a blank
                            // line: for example "Station", two separators, then "Now song".
                            trackInfoTitle = item.title + br + br + trackInfo.getStreamTitle();
                        } else
                        {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline; any other value reads as online.
                        String online = (trackInfo.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        // Lists online status, current and unique listeners, peak and max
                        // listeners, and bitrate, one per line.
                        trackInfoShoutcast = online + br +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + br +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + br +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + br +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared so that onPrepareDialog hides those rows;
                    // the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }
    //---------------------------------------------------------------------------------------------------------------------------------
    //endregion


    //region Miscellaneous support methods
    //---------------------------------------------------------------------------------------------------------------------------------
    private static String buildEventName()
    {
        // Returns the fixed string audio_event.
        return "Audio".toLowerCase() + "_" + "event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The activity title from resources is reported for analytics.
        return getString(R.string.Audio233535_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    private String buildNowPlayingText(AudioItem audioItem)
    {
        // The result is listening_to wrapping the title, then "(artist, album, year)" with only
        // the present parts, then the uri if the item has a url. Example: title Song, artist A,
        // year 1999 and no album give "Song (A, 1999)".
        String nowPlayingText = "";
        if(audioItem != null)
        {
            nowPlayingText = audioItem.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty, and the parts are joined with ", ".
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlayingText = nowPlayingText + " (";
                    if (hasArtist)
                    {
                        nowPlayingText = nowPlayingText + artist;
                        if (hasAlbum)
                        {
                            nowPlayingText = nowPlayingText + ", " + album;
                        }
                        if (hasYear)
                        {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasAlbum)
                    {
                        nowPlayingText = nowPlayingText + album;
                        if (hasYear)
                        {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasYear)
                    {
                        nowPlayingText = nowPlayingText + year;
                    }
                    nowPlayingText = nowPlayingText + ")";
                }
                // hasUrl decides whether the uri is appended after a space.
                if (audioItem.hasUrl())
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0)
            {
                // With no title, the uri alone is used; with neither, the result is "", returned
                // unwrapped.
                nowPlayingText = audioItem.uri;
            } else
            {
                nowPlayingText = "";
            }
        }
        return (nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "");
    }

    private void applyThemeColors(int color)
    {
        // -1 takes primary from the toolbar theme's active color, leaving it unchanged if the
        // theme attribute resolves to 0; any other value is used directly.
        if(color == -1)
        {
            int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(styleId != 0)
            {
                primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, styleId));
            }
        } else
        {
            primaryColor = color;
        }
        // The accent is the theme's inactive color derived from primary, or primary itself when
        // there is no toolbar theme.
        accentColor = primaryColor;
        int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(styleId != 0)
        {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, styleId), primaryColor);
        }

        // Transport buttons and time texts get primary; the shuffle and repeat indicators get
        // accent until updateShuffleIndicator or updateRepeatIndicator retint them.
        ImageView view = (ImageView)findViewById(R.id.play);
        if(view != null)
        {
            view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if(view != null)
        {
            view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        view = (ImageView)findViewById(R.id.prev);
        if(view != null)
        {
            view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if(view != null)
        {
            view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if(view != null)
        {
            view.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if(view != null)
        {
            view.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    private boolean hasTelephony()
    {
        boolean hasTelephony = false;
        // A missing TelephonyManager is treated as having telephony.
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Otherwise telephony is assumed unless the phone type is PHONE_TYPE_NONE, as on devices
        // without a cellular radio.
        if(manager == null)
        {
            hasTelephony = true;
        } else
        {
            int phoneType = manager.getPhoneType();
            hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }
    //---------------------------------------------------------------------------------------------------------------------------------
    //endregion


    //region UI Helper methods
    //---------------------------------------------------------------------------------------------------------------------------------
    private void showRefreshIcon()
    {
        // The refresh item's expanded action view is the busy indicator. Before the menu exists,
        // the request is remembered for onCreateOptionsMenu.
        if(refreshMenuItem != null)
        {
            refreshMenuItem.expandActionView();
            startProgressWhenActionReady = false;
        } else
        {
            startProgressWhenActionReady = true;
        }
    }

    private void hideRefreshIcon()
    {
        // The pending request is cleared even when there is no item, so a later menu build will
        // not show the indicator.
        if(refreshMenuItem != null)
        {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenActionReady = false;
    }
    //---------------------------------------------------------------------------------------------------------------------------------
    //endregion


    //region Permissions
    //---------------------------------------------------------------------------------------------------------------------------------
    // setting ringtones requires WRITE_SETTINGS permission on Android 23+
    private boolean canWriteSettings()
    {
        // Before API 23 the permission counts as granted.
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void setAsRingtone(int position, int type)
    {
        // Checks, in order: external storage mounted, playlist present, valid position, not a live
        // stream, and for TYPE_RINGTONE a phone radio. Each failure shows its own toast.
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state))
        {
            boolean doIt = false;
            if(playlist != null)
            {
                AudioItem audioItem = null;
                if(playlist.isValidIndex(position))
                {
                    audioItem = playlist.itemAt(position);
                }
                if(audioItem != null)
                {
                    // Live streams cannot be set as sounds; the toast names the chosen sound type.
                    if(audioItem.source.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else
                    {
                        // Only TYPE_RINGTONE needs telephony; notification and alarm sounds work
                        // without it.
                        if(!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else
                        {
                            doIt = true;
                        }
                    }
                    if(doIt)
                    {
                        // SetRingtoneService receives the item, the playlist folder and the type;
                        // its result returns as a RINGTONE_SET or ERROR broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type)
    {
        // Accepts only the three RingtoneManager types used here; any other value throws
        // IllegalArgumentException.
        String name = null;
        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both result actions are received, and neither changes anything here.
            String action = intent.getAction();
            if("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // No need to report success
            } else if("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    private void requestWriteSettingsPermission(final int type, final int item)
    {
        // Stores the pending request, then asks the user. OK opens the system write-settings
        // screen for this package with request code 50, handled in onActivityResult; the negative
        // button or back clears the pending request.
        pendingPermissionType = type;
        pendingPermissionItem = item;
        showConfirmDialog(getString(R.string.write_settings_permission_request), (DialogInterface dialog, int which) ->
        {
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: uri opens the settings page for this app directly.
                    intent.setData(Uri.parse("package:com.talvalia.anna.tamer.hossny2018"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                    break;
            }
        },
        (DialogInterface dialog) ->
        {
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        });
    }

    private void requestRingtonePermission(final int type, final int item)
    {
        // Second step of the chain, which needs WRITE_EXTERNAL_STORAGE. If it is missing, it is
        // requested, after a rationale dialog when the platform says one is due, using the type as
        // the request code.
        pendingPermissionType = type;
        pendingPermissionItem = item;
        // ContextCompat and ActivityCompat hide the difference between API levels with and without
        // runtime permissions.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), (DialogInterface dialog, int which) ->
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingPermissionType equals type here, so
                            // onRequestPermissionsResult maps request code 1 to 3 back to the
                            // sound type.
                            ActivityCompat.requestPermissions(Audio233535.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                            break;
                    }
                },
                (DialogInterface dialog) ->
                {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                });
            } else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else
        {
            // With the permission already held, the sound is set at once and the pending state is
            // cleared.
            switch (type)
            {
                case 1:
                    setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(item, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 means a return from the write-settings screen. The result code is not used; the
        // setting itself is re-checked.
        switch (requestCode)
        {
            case 50:
                // If granted and a request is pending, the chain continues to the storage
                // permission step; otherwise the pending state is dropped.
                if (canWriteSettings())
                {
                    if (pendingPermissionType != -1 && pendingPermissionItem != -1)
                    {
                        requestRingtonePermission(pendingPermissionType, pendingPermissionItem);
                    }
                } else
                {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the sound types, and the row comes from pendingPermissionItem.
        switch (requestCode)
        {
            case 1:
            {
                // An empty grantResults, which happens when the request is interrupted, counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending state is cleared for every request code, including codes passed on to super.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }
    //---------------------------------------------------------------------------------------------------------------------------------
    //endregion
    //======================================================================================================================================
    //endregion


    //region Inner Classes
    //======================================================================================================================================

    //region CacheCheckTask
    //---------------------------------------------------------------------------------------------------------------------------------
    final class CacheCheckTask extends AsyncTask
    {
        /**
         * Must be assigned before execute, since doInBackground dereferences it with no check.
         */
        Audio233535 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Reconciles cache records with the files on disk and the service state on a
            // background thread, returning whether anything changed. Each loop checks isCancelled
            // between items, so the cancel in onStop ends it early.
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // The two preference flags are read once per run.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() is used so that isSameTrack
                    // matches no item.
                    AudioItem playingItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, count = activity.playlist.size(); (i < count) && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrentlyPlaying = audioItem.isSameTrack(playingItem);
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked downloaded is reset when caching is off or its
                                // file is missing on disk.
                                if ((cacheItem.downloaded) &&
                                        !(cacheEnabled && activity.isCachedFile(uri)))
                                {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    updated = true;
                                }
                                CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live are requested again. A PLAYING or STREAMING record that
                                // is not this list's playing track is set to STOPPED.
                                if ((autoDownload) && (cacheState == CacheState.QUEUED))
                                {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive())
                                    {
                                        activity.audioCacheService.requestDownload(audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING))
                                {
                                    if ((!isPlaylistPlaying) || !isCurrentlyPlaying)
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The playing track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it as
                            // it is.
                            if (isPlaylistPlaying && isCurrentlyPlaying)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                        updated = true;
                                    } else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // Without the service, only the downloaded flags are checked against the files
                    // on disk.
                    for (int i = 0, count = activity.playlist.size(); (i < count) && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                if (activity.audioCacheService.getItem(uri).downloaded)
                                {
                                    if (!(cacheEnabled && activity.isCachedFile(uri)))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the UI thread and redraws the list only if a record changed and the task was
            // not cancelled.
            boolean updated = ((Boolean) result).booleanValue();
            if (!isCancelled() && updated)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    //---------------------------------------------------------------------------------------------------------------------------------
    //endregion


    //region AudioServiceReceiver
    //---------------------------------------------------------------------------------------------------------------------------------
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every broadcast is ignored unless the service's playlist isSameAs this screen's, so
            // playback of another list does not change these controls.
            String action = intent.getAction();
            boolean isPlaylistPlaying = isPlaylistPlaying();
            if (isPlaylistPlaying)
            {
                if ("com.talvalia.anna.tamer.hossny2018.broadcast.STATE_CHANGED".equals(action))
                {
                    String strState = intent.getStringExtra("com.talvalia.anna.tamer.hossny2018.extra.STATE");
                    intent.getIntExtra("com.talvalia.anna.tamer.hossny2018.extra.PLAYER_TYPE", 0);
                    // STATE carries a PlaybackState name, and valueOf needs a non-null name that
                    // matches a constant.
                    PlaybackState state = PlaybackState.valueOf(strState);
                    switch (state)
                    {
                        // Preparing shows pause, resets the time to 0:00 and stops blinking, so
                        // the new track starts from a visible zero.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinkHandler != null) && (currentTimeView != null))
                            {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Paused shows play and blinks the elapsed time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHandler != null)
                            {
                                blinkHandler.start();
                            }
                            break;
                        case Playing:
                            // updateSeekBar sets the new duration and restarts the progress loop,
                            // then blinking is stopped and the time shown.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            // Make sure we stop the blink timer, in case we're returning
                            //  from a paused state and the timer is one the screen.
                            if ((blinkHandler != null) && (currentTimeView != null))
                            {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Stopped re-fetches the seek bar if onStop cleared it, resets the time
                        // and blanks the title unless it already shows no_track.
                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkHandler != null) && (currentTimeView != null))
                            {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // The list redraws after every state change, so rows reflect the new playback
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.talvalia.anna.tamer.hossny2018.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position defaults to 0 when absent, and the update is skipped while
                        // seekBar is null.
                        int position = intent.getIntExtra("com.talvalia.anna.tamer.hossny2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.talvalia.anna.tamer.hossny2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.talvalia.anna.tamer.hossny2018.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. While stopped with another title showing, the new
                    // text becomes "" so the stopped screen stays blank.
                    if ((text == null) || (text.length() == 0))
                    {
                        text = getString(R.string.no_track);
                    } else if (audioService != null)
                    {
                        PlaybackState state = audioService.getPlaybackState();
                        if ((state == PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.talvalia.anna.tamer.hossny2018.broadcast.TRACK_CHANGED".equals(action))
                {
                } else if ("com.talvalia.anna.tamer.hossny2018.broadcast.ERROR".equals(action))
                {
                    // A service error message replaces the title; a null message leaves the title
                    // unchanged.
                    String error = intent.getStringExtra("com.talvalia.anna.tamer.hossny2018.extra.ERROR_MESSAGE");
                    if(error != null)
                    {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }
    //---------------------------------------------------------------------------------------------------------------------------------
    //endregion


    //endregion
}

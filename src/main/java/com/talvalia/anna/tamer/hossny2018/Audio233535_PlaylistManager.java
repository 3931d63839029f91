package com.talvalia.anna.tamer.hossny2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio233535_PlaylistManager extends IntentService {
    /**
     * actions and extra parameters for creating Intents to this service
     */
    private static final String ACTION_CANCEL = "com.talvalia.anna.tamer.hossny2018.Audio233535.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.talvalia.anna.tamer.hossny2018.Audio233535.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.talvalia.anna.tamer.hossny2018.Audio233535.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.talvalia.anna.tamer.hossny2018.Audio233535.PlaylistManager.action.SAVE";
    // parameters to the LOAD action
    private static final String EXTRA_FILENAME = "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // parameters to the EXPAND action
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // broadcast intent actions and parameters
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.talvalia.anna.tamer.hossny2018.Audio233535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.talvalia.anna.tamer.hossny2018.Audio233535.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.talvalia.anna.tamer.hossny2018.Audio233535.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.talvalia.anna.tamer.hossny2018.Audio233535.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.talvalia.anna.tamer.hossny2018.Audio233535.PlaylistManager.broadcast.ERROR";
    // parameters for broadcasts
    public static final String EXTRA_PLAYLIST_ID = "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.STATUS";
    // SharedPreferences
    private static final String PLAYLIST_MANAGER_PREFS = "com.talvalia.anna.tamer.hossny2018.Audio233535.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";
    // parameters from resources
    private static final String EXTRA_FILES_RES_ID = "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.Builder expander;

    // volatile so that status changes are seen by other threads
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // static so that other components can access the current playlist
    private static Playlist currentPlaylist;

    /**
     * The name given to the superclass is used for the worker thread.
     */
    public Audio233535_PlaylistManager() {
        super("Audio233535_PlaylistManager");
    }

    /**
     * Callers should handle the null case, which would occur if they called this before a
     * Playlist had been loaded.
     * @return The current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Used to load a playlist. The playlist will be returned if the file exists and the timestamp
     * is within the specified time.
     * @param playlistFileName The name of the file to load
     * @return The playlist. This may be null if the file does not exist or if an error occurs.
     * @param maxAgeMillis The age of the file, if it is older than this, the file is not
     *                     considered to be fresh and it is not loaded
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
        // try to load the file
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // The time is taken before the load starts, so the age is measured from when the
                // request began, not from when reading ended.
                long now = System.currentTimeMillis();

                playlistFile.load(this, playlistFileName);

                long elapsed;

                // If the file was cancelled or failed, no status is set here and null is returned,
                // so the caller sees the status that was set before the load.
                if (playlistFile.isCancelled() == false && playlistFile.hasFailed() == false) {
                    elapsed = now - playlistFile.lastModified;

                    // A maxAgeMillis of zero or less turns off the age check. A negative elapsed
                    // time, meaning a file timestamp in the future, counts as stale. With the 24 h
                    // default, a file modified 90,000,000 ms ago is stale, since that is more than
                    // 86,400,000 ms.
                    if (maxAgeMillis > 0 && (elapsed < 0 || elapsed > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // see whether we have a saved instance of the PlaylistManager
        SharedPreferences sharedPrefs = wrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        // The status is read from preferences rather than the field, so components without a
        // reference to this service can query it. valueOf throws IllegalArgumentException if the
        // stored text is not an enum constant name.
        if (sharedPrefs != null && sharedPrefs.contains(PLAYLIST_MANAGER_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * Save the specified playlist to a file
     * @param playlist The playlist to save
     * @param filename The name of the file to write
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);

            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    // send a Broadcast Intent to let the receivers know the playlist was saved
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);

                    // Returning here keeps a successful save from reaching the error path below.
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Method to set the status, used by the thread that is using the PlaylistManager. Do not call
     * this method from another thread, use the intents to have this class' thread change status
     * for you
     * @param status The status of the PlaylistManager
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // Save the status to preferences
        SharedPreferences sharedPrefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MANAGER_STATUS, status.name());
                // commit() writes synchronously, so readStatus callers see the new status as soon
                // as this returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcasts the current status, along with the playlist ID and filename
     * @param filename The file name, may be null
     * @param playlistID The playlist ID, may be null
     */
    private void broadcastError(final String filename, final String playlistID) {
        // send a broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status must be set before this is called, because the broadcast reports the current
        // field value.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        sendBroadcast(broadcastIntent);
    }


    /**
     * Returns true if the playlist manager is expanding a playlist.
     * @param wrapper ContextWrapper used to access Preferences
     * @return true if the playlist manager is expanding a playlist
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist manager is loading or expanding a playlist.
     * @param wrapper ContextWrapper used to access Preferences
     * @return true if the playlist manager is loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the playlist manager is saving or expanding a playlist.
     * @param wrapper ContextWrapper used to access Preferences
     * @return true if the playlist manager is saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // if we are in the middle of saving a playlist, we don't interrupt that
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
                // interrupt the PlaylistFile
                playlistFile.stopMode = Playlist.PlaylistFile.FileStopMode.ABORT;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // set the status
                setStatus(PlaylistStatus.LOADING);
                // load the playlist
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 24 h, which is 86,400,000 ms.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

                String playlistId = null;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, playlistId);
                    return;
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns, so a playlist that loaded
                    // while a cancel was arriving is thrown away and not published.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // If we were cancelled, don't send a broadcast back that the load
                        // was successful
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, playlistId);
                    } else if (loadedPlaylist != null) {
                        // store the playlist in a static variable that the clients will read
                        if (loadedPlaylist != null) {
                            // Send back a broadcast so the client can retrieve the Playlist from
                            // the PlaylistManager
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist() see the new one.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // send a broadcast, which will indicate the failure
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING or the earlier LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                // get the playlist
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the playlist loaded earlier. If nothing has been loaded, it
                // fails at once.
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;

                String filename;
                boolean saveAfterExpanding = false;

                // All four resource IDs are needed. A missing extra gives 0, and getStringArray(0)
                // throws Resources.NotFoundException.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename also passes this test, so a save can be requested with no
                // filename. savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                Playlist newPlaylist;

                // The cancel flag is checked before the resource arrays are read, so a cancel that
                // arrived earlier skips the expansion.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    newPlaylist = null;
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        String[] fileNames = null;
                        String[] titles = null;
                        String[] descriptions = null;
                        String[] trackTypes = null;
                        // The expanded playlist keeps the original id and name, and the metadata
                        // fields are copied across below.
                        expander = new Playlist.Builder(playlist.id, playlist.name);
                        if (expander != null) {
                            // Read string arrays from resources
                            fileNames = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);

                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.info = playlist.info;
                            expander.image = playlist.image;
                            newPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                        } else {
                            newPlaylist = null;
                        }
                    } else {
                        newPlaylist = null;
                    }
                } else {
                    newPlaylist = null;
                }

                // A cancelled builder takes precedence over any result it produced, so a partly
                // built playlist is never published.
                if (expander != null && expander.isCancelled()) {
                    // If we were cancelled, don't send a broadcast back that the
                    // expansion was successful
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // store the playlist in a static variable that the clients will read
                    if (newPlaylist != null) {
                        // Send back a broadcast so the client can retrieve the Playlist from
                        // the PlaylistManager
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // As with loading, the static playlist is replaced before the broadcast
                        // goes out.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        // The save runs only after the EXPANDED broadcast, so receivers get that
                        // broadcast before SAVED or the save error.
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    // expanding failed
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation was already applied in onStartCommand, so there is nothing left to
                // do here.
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here, on the main thread, because onHandleIntent runs queued intents
        // one at a time on the worker thread. A cancel queued there would only run after the
        // current load or expand had finished. This sets the flag and stops any PlaylistFile or
        // Builder that is already running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistFile != null) {
                playlistFile.stopMode = Playlist.PlaylistFile.FileStopMode.ABORT;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();

        }
        // The CANCEL intent is still passed on and queued, so onHandleIntent must accept it and
        // return without doing anything.
        return super.onStartCommand(intent, flags, startId);
    }
}

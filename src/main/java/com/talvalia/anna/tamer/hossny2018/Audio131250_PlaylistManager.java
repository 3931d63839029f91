/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. A LOAD reads a playlist file and keeps it in the static
 * currentPlaylist only if it is young enough. An EXPAND rebuilds currentPlaylist with tracks taken
 * from string-array resources, and a SAVE writes it out, so both rely on an earlier LOAD or
 * setCurrentPlaylist. Each step records its PlaylistStatus in shared preferences, which lets other
 * components poll it through the static getters. CANCEL is acted on in onStartCommand on the main
 * thread while the worker may still be busy.
 */
package com.talvalia.anna.tamer.hossny2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio131250_PlaylistManager extends IntentService
{
    /**
     * Mirrors the last value written to shared preferences; it is volatile because onDestroy and
     * onStartCommand read it on the main thread while onHandleIntent writes it on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever file object is loading or saving at the moment, so onDestroy and CANCEL can
     * set its stopMode from another thread.
     */
    private volatile Playlist.PlaylistFile           playlistLoader;
    private volatile Playlist.Builder                playlistExpander;
    /**
     * Set on the main thread by CANCEL and checked by the worker after a load and before an
     * expand.
     */
    private volatile boolean cancelled;

    /**
     * Shared by every instance and by the static accessors, so a playlist outlives the service;
     * LOAD and EXPAND replace it and SAVE writes it.
     */
    static private Playlist                 currentPlaylist;

    /**
     * Updates the in-memory status and persists its enum name under "STATUS" with a synchronous
     * commit, so a getStatus call made right after reads the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences sharedPrefs = getSharedPreferences("com.talvalia.anna.tamer.hossny2018.Audio131250.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The error broadcast carries the current status name, plus the file name and playlist id only
     * when they are non-null.
     */
    private void broadcastError(String path, String playlistID)
    {
        Intent intent = new Intent();
        intent.setAction("com.talvalia.anna.tamer.hossny2018.Audio131250.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.STATUS", status.name());
        if (path != null)
            intent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME", path);
        if (playlistID != null)
            intent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status from the same preferences file that setStatus writes, and returns
     * UNKNOWN when the key has never been written.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                "com.talvalia.anna.tamer.hossny2018.Audio131250.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
            return PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return PlaylistStatus.UNKNOWN;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the playlist only when the load completes without cancel or failure and the file is
     * young enough, setting FRESH. Otherwise it returns null with STALE, NOT_FOUND or
     * ERROR_LOADING; after a cancel or failed load the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filePath, long timeLimitForUse)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before loading, so a slow load does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filePath);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    long timeSinceLastUpdate = (now - playlistLoader.lastModified);
                    // A limit of zero or less turns the age check off, and a modification time in
                    // the future counts as stale. For example, with a one-day limit of 86,400,000
                    // ms and a file changed 25 hours ago, the age is 90,000,000 ms and the result
                    // is STALE.
                    if (timeLimitForUse > 0 && (timeSinceLastUpdate < 0 || timeSinceLastUpdate > timeLimitForUse))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException fne)
            {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty path, and an IOException all reach the shared tail that
     * sets ERROR_SAVING and broadcasts an error. Only a completed save sets SAVED and announces
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filePath)
    {
        if (playlist != null && filePath != null && !"".equals(filePath))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader == null)
                return;
            try
            {
                playlistLoader.save(this, filePath);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.talvalia.anna.tamer.hossny2018.Audio131250.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(
                        "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME",
                        filePath);
                sendBroadcast(intent);
                // Leaving here keeps a successful save from falling into the error tail below.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // The error broadcast carries the path but no playlist id.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filePath, null);
    }

    public Audio131250_PlaylistManager()
    {
        super("Audio131250_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish, while a pending or running load is told to abort
        // and a pending or running expand is cancelled.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.stopMode = Playlist.PlaylistFile.FileStopMode.ABORT;
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    /**
     * This runs on the main thread before the intent is queued, so CANCEL can stop work that the
     * worker is busy with. The CANCEL intent is still passed to super and reaches onHandleIntent,
     * where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if ("com.talvalia.anna.tamer.hossny2018.Audio131250.PlaylistManager.action.CANCEL".equals(action))
            {
                // The flag is raised before the stop requests so that the worker, on returning
                // from loadPlaylist, reports the load as cancelled.
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.stopMode = Playlist.PlaylistFile.FileStopMode.ABORT;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Intents arrive here one at a time in arrival order, so a SAVE queued after an EXPAND sees
     * the expanded playlist.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.talvalia.anna.tamer.hossny2018.Audio131250.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String path = intent.getStringExtra(
                            "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME");
                // If the caller sets no age limit, a file up to one day old is accepted.
                long timeLimitForUse =
                        intent.getLongExtra(
                            "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            DateUtils.DAY_IN_MILLIS);

                boolean error = false;
                if (path == null || "".equals(path))
                {
                    error = true;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                }

                if (!error)
                {
                    Playlist    playlist = loadPlaylist(path, timeLimitForUse);
                    // The cancel check comes before the result check, so a playlist loaded just
                    // before a CANCEL is dropped and CANCELLED_LOADING is reported.
                    if (cancelled || 
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(path, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction("com.talvalia.anna.tamer.hossny2018.Audio131250.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast so that receivers
                            // calling getCurrentPlaylist already see it.
                            currentPlaylist = playlist;
                            responseIntent.putExtra(
                                        "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME",
                                        path);
                            sendBroadcast(responseIntent);
                        }
                    }
                    else
                    {
                        // The status extra tells receivers why nothing was loaded: STALE,
                        // NOT_FOUND, ERROR_LOADING, or LOADING when the file object failed without
                        // throwing.
                        Intent responseIntent = new Intent();
                        responseIntent.setAction("com.talvalia.anna.tamer.hossny2018.Audio131250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        responseIntent.putExtra(
                                    "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.STATUS",
                                    status.name());
                        responseIntent.putExtra(
                                    "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME",
                                    path);
                        sendBroadcast(responseIntent);
                    }
                }
            }
            else if ("com.talvalia.anna.tamer.hossny2018.Audio131250.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy keeps the source fixed even though this branch later replaces
                // currentPlaylist.
                Playlist                    playlistSource = currentPlaylist;

                if (playlistSource != null)
                {
                    // The id is captured here so that error broadcasts after the rebuild still
                    // name the source playlist.
                    String      playlistID = playlistSource.id;

                    int     fileArrayID = intent.getIntExtra(
                            "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILES_RES_ID", 0);
                    int     nameArrayID = intent.getIntExtra(
                            "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int     descArrayID = intent.getIntExtra(
                            "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int     trackTypeArrayID = intent.getIntExtra(
                            "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String  filePath = intent.getStringExtra(
                                "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME");

                    boolean                     saveAfterExpanding = false;
                    // A missing file name is null, which is not equal to "", so the save flag is
                    // still read; savePlaylist then rejects the null path with ERROR_SAVING.
                    if (!"".equals(filePath))
                    {
                        saveAfterExpanding = intent.getBooleanExtra(
                                    "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);
                    }

                    Playlist                    playlist = null;
                    // Only a CANCEL seen before expanding starts skips the build; a cancel during
                    // the build is caught by the builder check below.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistSource.id);
                        return;
                    }
                    else if (playlistSource != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            playlistExpander = new Playlist.Builder(
                                    playlistSource.id, playlistSource.name);
                            if (playlistExpander != null)
                            {
                                String[] files = resources.getStringArray(fileArrayID);
                                String[] names = resources.getStringArray(nameArrayID);
                                String[] descriptions = resources.getStringArray(descArrayID);
                                String[] trackTypes = resources.getStringArray(trackTypeArrayID);
                                Playlist.Builder expander = playlistExpander;
                                expander.description = playlistSource.description;
                                expander.info = playlistSource.info;
                                expander.author = playlistSource.author;
                                expander.image = playlistSource.image;
                                // The id and name come from the constructor, the four text fields
                                // are copied from the source, and the tracks come from four
                                // resource arrays that addTracks takes together.
                                playlist = expander.addTracks(files, names, descriptions, trackTypes)
                                                                                                .build();
                            }
                        }
                    }

                    // A builder cancelled by onDestroy or CANCEL wins over a built result, so a
                    // partial playlist never replaces currentPlaylist.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null)
                        {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction("com.talvalia.anna.tamer.hossny2018.Audio131250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source before listeners are told,
                            // matching the order used for LOAD.
                            currentPlaylist = playlist;
                            responseIntent.putExtra(
                                        "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
                            sendBroadcast(responseIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so listeners hear about the
                        // expansion even if the save then fails.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filePath);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.talvalia.anna.tamer.hossny2018.Audio131250.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING again itself; a null currentPlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                    currentPlaylist,
                    intent.getStringExtra(
                        "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.talvalia.anna.tamer.hossny2018.Audio131250.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }
}

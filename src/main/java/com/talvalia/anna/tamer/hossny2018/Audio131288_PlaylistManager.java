/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: LOAD reads a
 * playlist file, EXPAND rebuilds the current playlist with tracks from four string-array
 * resources, and SAVE writes the current playlist to a file. Each result is announced by a
 * broadcast with the DEFAULT category, and every step of progress is written to private
 * SharedPreferences so other components can query it through the static status helpers. The loaded
 * or expanded playlist is kept in a static field, so EXPAND and SAVE only work after a successful
 * LOAD or a call to setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main thread,
 * which is why the flags and the active loader and expander are volatile.
 */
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
public class Audio131288_PlaylistManager extends IntentService {

  // Intent action to load (import) a playlist. Extra data specifies which playlist to load.
  public static final String ACTION_LOAD = "com.talvalia.anna.tamer.hossny2018.Audio131288.PlaylistManager.action.LOAD";
  // Intent action to expand a playlist. The playlist should already be loaded.
  public static final String ACTION_EXPAND = "com.talvalia.anna.tamer.hossny2018.Audio131288.PlaylistManager.action.EXPAND";
  // Intent action to cancel any operation in progress.
  public static final String ACTION_CANCEL = "com.talvalia.anna.tamer.hossny2018.Audio131288.PlaylistManager.action.CANCEL";
  // Intent action to save (export) a playlist.
  public static final String ACTION_SAVE = "com.talvalia.anna.tamer.hossny2018.Audio131288.PlaylistManager.action.SAVE";

  // String extra for playlist filename.
  public static final String EXTRA_FILENAME = "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME";
  // Boolean extra - whether to save the playlist automatically after expanding it.
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  // Long extra for a playlist file max age, in milliseconds. Playlist will not be loaded if file is
  // older than that.
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
  // Integer extras for resource ID's to the default playlist resources.
  public static final String EXTRA_FILES_RES_ID = "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  // Status extra for broadcast intents.
  public static final String EXTRA_STATUS = "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.STATUS";
  // Playlist ID extra for broadcast intents.
  public static final String EXTRA_PLAYLIST_ID = "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.PLAYLIST_ID";

  // Standard intent category for broadcast intents.
  public static final String BROADCAST_CATEGORY = "android.intent.category.DEFAULT";
  // Broadcast intent action - playlist loaded successfully.
  public static final String BROADCAST_PLAYLIST_LOADED = "com.talvalia.anna.tamer.hossny2018.Audio131288.PlaylistManager.broadcast.PLAYLIST_LOADED";
  // Broadcast intent action - playlist not loaded or could not be loaded.
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.talvalia.anna.tamer.hossny2018.Audio131288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  // Broadcast intent action - playlist saved successfully.
  public static final String BROADCAST_PLAYLIST_SAVED = "com.talvalia.anna.tamer.hossny2018.Audio131288.PlaylistManager.broadcast.PLAYLIST_SAVED";
  // Broadcast intent action - playlist expanded successfully.
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.talvalia.anna.tamer.hossny2018.Audio131288.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  // Broadcast intent action - error (associated with filename or playlist ID extras).
  public static final String BROADCAST_ERROR = "com.talvalia.anna.tamer.hossny2018.Audio131288.PlaylistManager.broadcast.ERROR";

  // Preferences file name for this manager.
  private static final String PREFS_NAME = "com.talvalia.anna.tamer.hossny2018.Audio131288.PlaylistManager";
  // Preferences keys.
  private static final String PREF_STATUS_KEY = "STATUS";

  /**
   * Replaced only after a successful load or expand; because it is static it outlives a single
   * service instance as long as the process lives, and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist = null;
  static Playlist getCurrentPlaylist() {
    return Audio131288_PlaylistManager.currentPlaylist;
  }
  static void setCurrentPlaylist(Playlist nowPlaylist) {
    Audio131288_PlaylistManager.currentPlaylist = nowPlaylist;
  }
  /**
   * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread;
   * nothing in this class clears it once it is set.
   */
  private volatile boolean cancelled = false;
  /**
   * Holds the object for the current load or the current save, since savePlaylist reassigns it, so
   * a cancel or onDestroy reaches whichever file operation started last.
   */
  private volatile Playlist.PlaylistFile playlistLoader;
  private volatile Playlist.Builder playlistExpander;

  // Playlist status
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  // Constructor
  public Audio131288_PlaylistManager() {
    // The name is given to the worker thread that IntentService creates.
    super("Audio131288_PlaylistManager");
  }

  @Override
  public void onCreate() {
    // Boilerplate
    super.onCreate();
  }

  /**
   * A save in progress is left to finish, and only a load is aborted; an expander that is running
   * or paused is cancelled in every case.
   */
  @Override
  public void onDestroy() {
    // Cancel any running tasks.
    if (status != PlaylistStatus.SAVING) {
      if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
        playlistLoader.stopMode = Playlist.PlaylistFile.FileStopMode.ABORT;
      }
    }
    if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander
        .isPending())) { // expanding, paused
      playlistExpander.cancel();
    }
    // Boilerplate
    super.onDestroy();
  }

  // 'Cancel' requests are handled here _immediately_ without waiting for previous
  // operations queued in onHandleIntent() to finish.
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // CANCEL is handled here because onStartCommand runs before the intent is queued, so it can
    // interrupt the job currently running in onHandleIntent instead of waiting behind it.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.stopMode = Playlist.PlaylistFile.FileStopMode.ABORT;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // Asks the service to stop, which leads to onDestroy; the intent is still passed to super
        // below and reaches onHandleIntent, which ignores CANCEL.
        stopSelf();
      }
    }
    // Leaving out the super call would keep any intent, including LOAD, EXPAND and SAVE, from
    // reaching onHandleIntent.
    return (super.onStartCommand(intent, flags, startId));
  }

  /**
   * Note: this method should not typically be called from the UI thread.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    // The result stays null unless the file loads without cancel or failure and passes the age
    // check; on cancel or failure no status is written here, so the caller's LOADING stays stored.
    Playlist nowPlaylist = null;
    playlistLoader = new Playlist.PlaylistFile();
    if (playlistLoader != null) {
      try {
        // The time is taken before loading, so the time the load itself takes is not counted in
        // the file's age.
        long nowMillisecs = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        if (!(playlistLoader.isCancelled() ||
            playlistLoader.hasFailed())) {
          long ageMillisecs = nowMillisecs - playlistLoader.lastModified;
          // A maxAge of zero or less turns the check off; with the default 86,400,000 ms, a file
          // modified 2 hours ago has age 7,200,000 and is FRESH, one modified 30 hours ago is
          // STALE, and a modification time in the future gives a negative age, which is also
          // STALE.
          if (maxAgeMillisecs <= 0L || (ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs)) {
            nowPlaylist = playlistLoader.toPlaylist(this);
            writeStatus(PlaylistStatus.FRESH);
          } else {
            writeStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException fnfe) {
        writeStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ex) {
        ex.printStackTrace();
        writeStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return nowPlaylist;
  }

  /**
   * These static helpers need only a ContextWrapper, not a bound service; they return the last
   * stored status, which may have been written before the process ended.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus nowStatus = readStatus(contextWrapper);
    return (nowStatus == PlaylistStatus.LOADING || nowStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus nowStatus = readStatus(contextWrapper);
    return (nowStatus == PlaylistStatus.SAVING || nowStatus == PlaylistStatus.EXPANDING);
  }

  // Read the last status we wrote
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null && settings.contains(PREF_STATUS_KEY)) {
      // valueOf throws if the stored name no longer matches a PlaylistStatus constant, so renaming
      // a constant breaks reading values already stored.
      status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return (status);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Load a playlist (file import)
        writeStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, used when the intent carries no max age.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L); // defaults to 1 day
        Playlist nowPlaylist = null;
        // A missing or empty filename fails at once with ERROR_LOADING, without touching the disk.
        if (filename != null && !"".equals(filename)) {
          nowPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation is checked after loading returns, so even a non-null result is dropped
          // when a cancel arrived during the load.
          if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
              (playlistExpander != null && playlistExpander.isCancelled())) {
            writeStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            // A null result covers not found, stale, I/O error and a loader that failed, and
            // EXTRA_STATUS tells receivers which one it was.
            if (nowPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(BROADCAST_CATEGORY);
              // The shared playlist is replaced before the broadcast goes out, so receivers that
              // call getCurrentPlaylist see the new one.
              currentPlaylist = nowPlaylist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcastIntent);
            } else {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(BROADCAST_CATEGORY);
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcastIntent);
            }
          }
        } else {
          writeStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        writeStatus(PlaylistStatus.EXPANDING);
        Playlist toPlaylist = null;
        Playlist nowPlaylist = currentPlaylist;
        if (nowPlaylist != null) {
          String playlistId = nowPlaylist.id;
          // All four IDs default to 0, and Resources.getStringArray throws for an ID that does not
          // exist, so callers must supply every one of them.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns off the save after expanding; a missing filename still passes
          // this test, but savePlaylist then rejects it and reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          // A cancel that has already arrived stops the job before any resources are read.
          if (cancelled) {
            writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, nowPlaylist.id);
            return;
          } else if (nowPlaylist != null) {
            Resources res = this.getResources();
            if (res != null) {
              playlistExpander = new Playlist.Builder(nowPlaylist.id,
                  nowPlaylist.name); // Builder with id and name
              if (playlistExpander != null) {
                String[] tFiles = res.getStringArray(filesResId);
                String[] tTitles = res.getStringArray(titlesResId);
                String[] tDescriptions = res.getStringArray(descriptionsResId);
                String[] tTypes = res.getStringArray(trackTypesResId);
                // The new playlist keeps the id, name, description, info, author and image of the
                // current one, and its tracks come from the four resource arrays.
                playlistExpander.description = nowPlaylist.description;
                playlistExpander.info = nowPlaylist.info;
                playlistExpander.author = nowPlaylist.author;
                playlistExpander.image = nowPlaylist.image;
                toPlaylist = playlistExpander.addTracks(tFiles, tTitles, tDescriptions, tTypes).build();
              }
            }
          }
          // A cancelled builder takes priority over a result it may already have built.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (toPlaylist != null) {
            writeStatus(PlaylistStatus.EXPANDED);
            if (toPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(BROADCAST_CATEGORY);
              currentPlaylist = toPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, toPlaylist.id);
              sendBroadcast(broadcastIntent);
            }
            // The save runs within the same intent after the EXPANDED broadcast, so receivers get
            // EXPANDED first and then SAVED or ERROR.
            if (saveAfterExpanding) {
              savePlaylist(toPlaylist, filename);
            }
          } else {
            writeStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // With no current playlist there is no ID to report, so the error carries neither a
          // filename nor a playlist ID.
          writeStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        writeStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Already handled in onStartCommand()
      }
    }
  }

  /**
   * A null playlist or a missing or empty filename falls through to ERROR_SAVING; SAVED is written
   * only if save returns without an IOException.
   */
  private void savePlaylist(Playlist toPlaylist, String filename) {
    if (toPlaylist != null && filename != null && !"".equals(filename)) {
      writeStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistFile(toPlaylist);
      if (playlistLoader != null) {
        try {
          playlistLoader.save(this, filename);
          writeStatus(PlaylistStatus.SAVED);

          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcastIntent.addCategory(BROADCAST_CATEGORY);
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(broadcastIntent);

          // Returning here skips the error status and error broadcast below, which every other
          // path reaches.
          return;

        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }
    writeStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The field is updated first so broadcasts use the new value; commit() writes synchronously, so
   * the static readers see the value as soon as this method returns.
   */
  private void writeStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS_KEY, newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * EXTRA_STATUS comes from the status field, so writeStatus must be called before this method;
   * the filename and playlist ID are added only when they are not null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(BROADCAST_CATEGORY);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(broadcastIntent);
  }

}

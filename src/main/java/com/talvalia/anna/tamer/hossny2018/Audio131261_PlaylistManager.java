/*
 * A background intent service that loads, expands and saves a shared playlist, handling one
 * request at a time on its worker thread and reporting each outcome by broadcast. onHandleIntent
 * dispatches on the action: LOAD reads a file and keeps it only if it is recent enough, EXPAND
 * rebuilds the current playlist from four string-array resources, and SAVE writes the current
 * playlist to a file. The static currentPlaylist carries results between requests, so EXPAND and
 * SAVE depend on an earlier LOAD or setCurrentPlaylist. Every status change is persisted to shared
 * preferences so other components can query progress through getStatus. CANCEL is acted on in
 * onStartCommand, on the main thread, while a worker request may still be running.
 */
package com.talvalia.anna.tamer.hossny2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio131261_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.talvalia.anna.tamer.hossny2018.Audio131261.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.talvalia.anna.tamer.hossny2018.Audio131261.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.talvalia.anna.tamer.hossny2018.Audio131261.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.talvalia.anna.tamer.hossny2018.Audio131261.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.talvalia.anna.tamer.hossny2018.Audio131261.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.talvalia.anna.tamer.hossny2018.Audio131261.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.talvalia.anna.tamer.hossny2018.Audio131261.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.talvalia.anna.tamer.hossny2018.Audio131261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.talvalia.anna.tamer.hossny2018.Audio131261.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_STATUS = "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String PREFERENCES_FILE = "com.talvalia.anna.tamer.hossny2018.Audio131261.PlaylistManager";
	public static final String PREFERENCES_STATUS = "STATUS";
	/**
	 * Static so it outlives any one service instance; the LOAD and EXPAND handlers replace it and
	 * setCurrentPlaylist lets clients set it directly.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read this and the expander on the main thread
	 * while onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.Builder playlistExpander;
	private volatile PlaylistStatus status;
	/**
	 * Set by a CANCEL request and never cleared in this class, so the cancellation checks in
	 * onHandleIntent see it.
	 */
	private volatile boolean cancelled;

	public Audio131261_PlaylistManager() {
		super("Audio131261_PlaylistManager");
		// Only the in-memory copy starts as UNKNOWN; the preferences keep whatever the last
		// setStatus wrote until this instance writes again.
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the last status persisted by setStatus, so it reflects the service's progress even
	 * when called from another component; returns UNKNOWN when nothing has been written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFERENCES_STATUS)) {
        	String statusName = prefs.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name());
        	// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
        	// constant name.
        	result = PlaylistStatus.valueOf(statusName);
        }

		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the playlist only when loading succeeds, is not cancelled and the file is young
	 * enough; otherwise returns null, with the status set to STALE, NOT_FOUND or ERROR_LOADING, or
	 * left unchanged when the loader reports cancellation or failure without throwing.
	 */
	private Playlist loadPlaylist(String filename, long validPeriod) {
		Playlist result = null;

		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// The clock is read before loading, so the file's age is measured from when the
				// read began.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.lastModified;
					// A period of zero or less disables the age check. With the one-day default of
					// 86,400,000 ms, a file modified 2 hours earlier (age 7,200,000) is FRESH, one
					// modified 25 hours earlier is STALE, and a modification time in the future
					// gives a negative age and is also STALE.
					if ((validPeriod <= 0) || ((age >= 0) && (age <= validPeriod))) {
						result = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
	 * broadcast; otherwise the playlist is written through a PlaylistFile and a SAVED broadcast
	 * carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			// Playlist not saved
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field so a CANCEL can abort the write, whereas onDestroy leaves
			// it alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Let the client know the file has been saved
					Intent intent = new Intent();
			        intent.setAction(BROADCAST_PLAYLIST_SAVED);
			        intent.addCategory(Intent.CATEGORY_DEFAULT);
			        intent.putExtra(EXTRA_FILENAME, filename);
			        sendBroadcast(intent);
				} catch (IOException e) {
					// File not saved
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
	 				broadcastError(filename, null);
				}
			} // end if
		} // end if
	}

	/**
	 * Keeps the in-memory copy used by broadcastError and onDestroy, and persists it with the
	 * synchronous commit so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
		        editor.putString(PREFERENCES_STATUS, status.name());
	        	editor.commit();
	        }
        }
	}

	/**
	 * The current status name tells receivers which failure happened; filename and playlist id are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.stopMode = Playlist.PlaylistFile.FileStopMode.ABORT;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Resources resources;
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The maximum age defaults to one day when the extra is absent.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if ((filename == null) || "".equals(filename)) {
					// Playlist not loaded
					setStatus(PlaylistStatus.ERROR_LOADING);
	 				broadcastError(filename, null);
				} else {
					Playlist result = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading returns; a cancel from any of the
					// three sources reports CANCELLED_LOADING instead of a not-loaded broadcast.
					if (cancelled ||
						((playlistLoader != null) && playlistLoader.isCancelled()) ||
						((playlistExpander != null) && playlistExpander.isCancelled())) {
						// Playlist not loaded
						setStatus(PlaylistStatus.CANCELLED_LOADING);
		 				broadcastError(filename, null);
					} else if (result != null) {
						if (result != null) {
							// Set the current playlist, then let the client
							// know it has been updated
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before broadcasting so receivers
							// calling getCurrentPlaylist get the new one; the FRESH status was
							// already set inside loadPlaylist.
							currentPlaylist = result;
					        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					        sendBroadcast(broadcastIntent);
						}
					} else {
						// Playlist not loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				        sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				// A local snapshot of the static, so a concurrent setCurrentPlaylist cannot change
				// the source during expansion.
				Playlist originalPlaylist = currentPlaylist;

				if (originalPlaylist != null) {
					String playlistId = originalPlaylist.id;
					// Each resource id extra defaults to 0 when absent, and 0 is not a valid
					// resource id, so the client must supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty filename; a null filename passes this
					// check, and savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A CANCEL already received stops the expansion before any resources are read.
					if (cancelled) {
						// Playlist not expanded
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		 				broadcastError(null, playlistId);
		 				return;
					} else if ((originalPlaylist != null) &&
							((resources = getResources()) != null)) {
						playlistExpander = new Playlist.Builder(originalPlaylist.id, originalPlaylist.name);
						if (playlistExpander != null) {
							String[] items = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.description = originalPlaylist.description;
							playlistExpander.author = originalPlaylist.author;
							playlistExpander.info = originalPlaylist.info;
							playlistExpander.image = originalPlaylist.image;
							// The builder keeps the original id, name and metadata and takes its
							// tracks from the four arrays, matched by index.
							result = playlistExpander.addTracks(items, titles, descriptions, trackTypes).build();
						}
					}
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						// Playlist not expanded
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		 				broadcastError(null, playlistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (result != null) {
							// Set the current playlist, then let the client
							// know it has been updated
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with loading, the shared playlist is replaced before the
							// broadcast that announces it.
							currentPlaylist = result;
					        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
					        sendBroadcast(broadcastIntent);
						}
						// Saving follows the EXPANDED broadcast, so the status goes on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(result, filename);
						}
					} else {
						// Playlist not expanded
						setStatus(PlaylistStatus.ERROR_EXPANDING);
		 				broadcastError(null, playlistId);
					}
				} else {
					// Playlist not expanded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
	 				// There is no current playlist to expand, so the error broadcast carries no
	 				// playlist id.
	 				broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist may replace this with ERROR_SAVING straight away if the playlist or
				// filename is missing.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public void onDestroy() {
		// A running or pending loader is aborted unless a save is in progress, so a write is
		// allowed to finish; a running or pending expander is always cancelled.
		if ((status != PlaylistStatus.SAVING) &&
			(playlistLoader != null) &&
			(playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.stopMode = Playlist.PlaylistFile.FileStopMode.ABORT;
		}
		if ((playlistExpander != null) &&
			(playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
}

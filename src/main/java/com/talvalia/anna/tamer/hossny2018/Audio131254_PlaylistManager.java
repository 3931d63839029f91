/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * while CANCEL is acted on at once in onStartCommand on the main thread. Each step records a
 * PlaylistStatus both in a volatile field and in shared preferences, so the static getters can
 * report progress to any component even after the service has stopped. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which EXPAND and SAVE read. They therefore need
 * an earlier LOAD, EXPAND or setCurrentPlaylist call. Outcomes are announced by broadcasts that
 * carry status, filename or playlist ID extras.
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

/**
 * <code>IntentService</code> that loads Playlists in the background.
 * 
 * Actions: LOAD - Loads the playlist from file and saves its status. EXPAND - Returns
 * an expanded Playlist. SAVE - Saves a Playlist to file and updates its saved status.
 * CANCEL - Cancels a load or expand action that is in progress.
 */
public class Audio131254_PlaylistManager extends IntentService {

	//////////////////////////////////////////////////////////////////////////
	// Static Fields
	//////////////////////////////////////////////////////////////////////////
	
	private static Playlist currentPlaylist;

	// ///////////////////////////////////////////////////////////////////////
	// Fields
	// ///////////////////////////////////////////////////////////////////////

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; it
	 * is never cleared, so every later LOAD or EXPAND handled by this instance reports
	 * cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds the file object of the latest load or save, so onDestroy and onStartCommand can stop
	 * whichever is running.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.Builder expander;


	//////////////////////////////////////////////////////////////////////////
	// Static Methods
	//////////////////////////////////////////////////////////////////////////
	
	static Playlist getCurrentPlaylist() {
		return Audio131254_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Reads the stored status rather than the instance field, so it reflects the last setStatus
	 * call even when no service instance exists; it gives UNKNOWN when the key is absent, and
	 * valueOf throws IllegalArgumentException if the stored text is not an enum name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			"com.talvalia.anna.tamer.hossny2018.Audio131254.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString(
				"STATUS",
				PlaylistStatus.UNKNOWN.name()));
		}
	
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Lets callers supply the playlist that a later SAVE or EXPAND will use.
	 */
	static void setCurrentPlaylist( final Playlist p) {
		Audio131254_PlaylistManager.currentPlaylist = p;
	}


	// ///////////////////////////////////////////////////////////////////////
	// Constructors
	// ///////////////////////////////////////////////////////////////////////

	public Audio131254_PlaylistManager() {
		// The name is given to IntentService, which uses it for its worker thread.
		super(Audio131254_PlaylistManager.class.getSimpleName());
	}


	// ///////////////////////////////////////////////////////////////////////
	// Methods
	// ///////////////////////////////////////////////////////////////////////

	private Playlist loadPlaylist(final String filename, final long maxAge) {
		// Returns a playlist only when loading succeeds and the file is fresh enough; otherwise it
		// returns null and leaves a status for the caller to broadcast.
		Playlist playlist = null;
		if ((loader = new Playlist.PlaylistFile()) != null) {
			try {
				// Taken before loading so the time spent reading does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel or failure the status stays LOADING; onHandleIntent decides afterwards
				// whether this counts as a cancellation.
				if (loader.isCancelled() || loader.hasFailed()) {
					// nothing to return
				} else {
					final long age = now - loader.lastModified;
					// A maxAge of zero or less turns the check off, and a negative age (a
					// modification time in the future) is treated as stale; e.g. with the default
					// of one day (86400000 ms), a file changed 25 hours ago has age 90000000,
					// which is greater, so STALE is set and null is returned.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * <p>
	 * Saves a <code>Playlist</code> to a file.
	 * </p>
	 * <p>
	 * Broadcasts "com.talvalia.anna.tamer.hossny2018.Audio131254.PlaylistManager.broadcast.PLAYLIST_SAVED" with
	 * the filename extra on success.
	 * </p>
	 * 
	 * @param playlist
	 *            The <code>Playlist</code> to save.
	 * @param filename
	 *            The name of the file to save to. Cannot be null or empty.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename skips straight to the ERROR_SAVING path
		// below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// SAVING is set before loader is replaced, so onDestroy sees that status and leaves
			// this save running.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent
							.setAction("com.talvalia.anna.tamer.hossny2018.Audio131254.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(
							"com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME",
							filename);
					sendBroadcast(intent);
					// Returning here skips the error report; an IOException falls through to it
					// instead.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * <p>
	 * Updates the current status of this <code>PlaylistManager</code> and
	 * stores it as a shared preference.
	 * </p>
	 * 
	 * @param status
	 *            The new status of this <code>PlaylistManager</code>.
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is set first because broadcastError reads it for its STATUS extra.
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(
				"com.talvalia.anna.tamer.hossny2018.Audio131254.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status
						.name());
				// commit writes at once, so a receiver of the broadcast that follows reads the new
				// status through getStatus.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename,
			final String playlistID) {
		// Each caller sets the status first, so the STATUS extra describes the failure being
		// reported; the filename and playlist ID extras are added only when given.
		final Intent intent = new Intent();
		intent
				.setAction("com.talvalia.anna.tamer.hossny2018.Audio131254.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent
				.putExtra(
						"com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.STATUS",
						this.status.name());
		if (filename != null) {
			intent
					.putExtra(
							"com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME",
							filename);
		}
		if (playlistID != null) {
			intent
					.putExtra(
							"com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.PLAYLIST_ID",
							playlistID);
		}

		sendBroadcast(intent);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left alone, while a running or pending load is told to abort.
		if (status != PlaylistStatus.SAVING
				&& this.loader != null
				&& (this.loader.isRunning()
						|| this.loader.isPending())) {
			this.loader.stopMode = Playlist.PlaylistFile.FileStopMode.ABORT;
		}
		
		if (this.expander != null
				&& (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		Playlist playlist;
		if (intent != null) {
			final String action = intent.getAction();
			String filename;
			if ("com.talvalia.anna.tamer.hossny2018.Audio131254.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent
						.getStringExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME");
				// When the extra is missing, files older than one day count as stale.
				final long maxAge = intent
						.getLongExtra(
								"com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
								DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked first, so it is reported even if a playlist was
					// loaded.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						final Intent loadedIntent = new Intent();
						loadedIntent
								.setAction("com.talvalia.anna.tamer.hossny2018.Audio131254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedIntent
								.putExtra(
										"com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.STATUS",
										status.name());
						loadedIntent
								.putExtra(
										"com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME",
										filename);
						sendBroadcast(loadedIntent);
					} else {
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent
									.setAction("com.talvalia.anna.tamer.hossny2018.Audio131254.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before broadcasting, so receivers
							// that call getCurrentPlaylist see the new one.
							Audio131254_PlaylistManager.currentPlaylist = playlist;
							loadedIntent
									.putExtra(
											"com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME",
											filename);
							sendBroadcast(loadedIntent);
						}
					}
				}
			} else if ("com.talvalia.anna.tamer.hossny2018.Audio131254.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the current playlist; if there is none, the else branch
				// reports ERROR_EXPANDING with no filename or ID.
				Playlist basePlaylist = Audio131254_PlaylistManager.currentPlaylist;
				if (basePlaylist != null) {
					final String basePlaylistID = basePlaylist.id;
					// The four resource IDs name string arrays that are handed to addTracks as
					// files, titles, descriptions and track types.
					final int filesResID = intent
							.getIntExtra(
									"com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titlesResID = intent
							.getIntExtra(
									"com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptionsResID = intent
							.getIntExtra(
									"com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResID = intent
							.getIntExtra(
									"com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					filename = intent
							.getStringExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME");
					// A missing filename is null, which passes the empty check, so a save request
					// reaches savePlaylist and ends there as ERROR_SAVING.
					final boolean savePlaylist = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											"com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
					
					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point stops the work before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.Builder(basePlaylist.id, basePlaylist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResID);
								final String[] titles = resources.getStringArray(titlesResID);
								final String[] descriptions = 
										resources.getStringArray(descriptionsResID);
								final String[] trackTypes = 
										resources.getStringArray(trackTypesResID);
								// Playlist-level metadata is copied from the base playlist so that
								// only the track list changes.
								this.expander.description = basePlaylist.description;
								this.expander.info = basePlaylist.info;
								this.expander.author = basePlaylist.author;
								this.expander.image = basePlaylist.image;
								expandedPlaylist = 
										this.expander.addTracks(files, titles, descriptions, trackTypes)
												.build();
							}
						}
					}
					
					// A cancelled builder is reported as a cancellation even if build returned a
					// playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistID);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistID);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent
									.setAction("com.talvalia.anna.tamer.hossny2018.Audio131254.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes the current one, so a later SAVE
							// writes it rather than the base.
							Audio131254_PlaylistManager.currentPlaylist = expandedPlaylist;
							expandedIntent
									.putExtra(
											"com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.PLAYLIST_ID",
											expandedPlaylist.id);
							sendBroadcast(expandedIntent);
						}
						// Saving runs after the EXPANDED broadcast, so the status then moves on to
						// SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.talvalia.anna.tamer.hossny2018.Audio131254.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent
						.getStringExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME");
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				savePlaylist(Audio131254_PlaylistManager.currentPlaylist, filename);
			} else if ("com.talvalia.anna.tamer.hossny2018.Audio131254.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int,
	 * int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL reaches a load or
		// expansion that is already running on the worker thread.
		if (intent != null
				&& "com.talvalia.anna.tamer.hossny2018.Audio131254.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.stopMode = Playlist.PlaylistFile.FileStopMode.ABORT;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The CANCEL intent is still queued by the super call below, and onHandleIntent
			// ignores it.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}

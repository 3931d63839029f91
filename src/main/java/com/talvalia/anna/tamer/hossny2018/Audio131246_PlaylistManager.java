/*
 * Runs playlist loading, expansion and saving as queued background work in an IntentService. Each
 * outcome goes out as a broadcast with CATEGORY_DEFAULT, and a PlaylistStatus is recorded in
 * private shared preferences so any component can read it through the static helpers. A loaded or
 * expanded playlist becomes the process-wide current playlist in a static field, which expand then
 * reads and save writes out. Cancel requests are handled in onStartCommand on the main thread,
 * which sets a flag and stops the loader or builder that onHandleIntent is using on the worker
 * thread; the volatile fields carry that state between the two threads.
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

public class Audio131246_PlaylistManager extends IntentService {
	
	// Static
	private static Playlist currentPlaylist = null;
	static Playlist getPlaylist() { 
		return currentPlaylist; 
	}
	static void setPlaylist(Playlist p) { 
		currentPlaylist = p; 
	}	
	
	/**
	 * Last status set on this instance. setStatus also persists it, and onDestroy and
	 * broadcastError read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the file helper for loading and also for saving. It is volatile because onStartCommand
	 * and onDestroy run on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.Builder expander;
	/**
	 * Only ever set to true, by a cancel intent, and never cleared within this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Reads the status that setStatus writes, so the preferences name and the key must match in
	 * both places. It returns UNKNOWN when nothing has been stored. valueOf accepts the stored
	 * text because setStatus always writes an enum name().
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.talvalia.anna.tamer.hossny2018.Audio131246.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			st = PlaylistStatus.valueOf(s);
		}
		return st;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus st = getStatus(cw);
		return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus st = getStatus(cw);
		return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
	}
	
	// Methods
	public Audio131246_PlaylistManager() {
		super("Audio131246_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Cancel is intercepted here because onHandleIntent takes queued intents one at a time, so a
	 * queued cancel would run only after the work it should stop. The intent is still passed to
	 * super, which queues it, but onHandleIntent has no branch for ACTION_CANCEL.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	    	final String action = intent.getAction();
	    	
		    if (ACTION_CANCEL.equals(action)) {
		    	cancelled = true;
				if (loader != null) {
					loader.stopMode = Playlist.PlaylistFile.FileStopMode.ABORT;
				}
				if (expander != null) {
					expander.cancel();
				}
			    stopSelf();
		    }
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Stops work that is still running or pending. The loader is left alone while the status is
	 * SAVING, because the same field then holds the save in progress.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.stopMode = Playlist.PlaylistFile.FileStopMode.ABORT;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread. Each recognised action ends by setting a status and sending one
	 * result broadcast, except an expand that also saves, which sends a second one from
	 * savePlaylist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist = null;
			
	    	final String action = intent.getAction();
	    	
			if (ACTION_LOAD.equals(action)) {
		    	setStatus(PlaylistStatus.LOADING);

		    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// A missing extra falls back to one day. A value of zero or less turns the age
		    	// check off in loadPlaylist.
		    	final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMilliseconds);

	    		if (filename != null && !"".equals(filename)) {
	    	    	playlist = loadPlaylist(filename, maxAgeMilliseconds);
	    			
					// A cancel seen through the flag, the loader or the builder takes precedence
					// over the result, so an aborted load reports CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
				    	if (playlist != null) {
				    		final Intent bcast = new Intent();
				    		bcast.setAction(BROADCAST_PLAYLIST_LOADED);	
				    		bcast.addCategory(Intent.CATEGORY_DEFAULT);
				    		currentPlaylist = playlist;
				    		bcast.putExtra(EXTRA_FILENAME, filename);
				    		sendBroadcast(bcast);
				    	}
					} else {
						// The load finished without a playlist, and the status tells receivers
						// why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader
						// reported failure.
						final Intent bcast = new Intent();
			    		bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);	
			    		bcast.addCategory(Intent.CATEGORY_DEFAULT);
			    		bcast.putExtra(EXTRA_STATUS, status.name());
			    		bcast.putExtra(EXTRA_FILENAME, filename);
			    		sendBroadcast(bcast);
					}
	    		} else {
					// A missing or empty filename is reported before any file is touched.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
	    	} else if (ACTION_EXPAND.equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);

	    		final Playlist originalPlaylist = getPlaylist();
	    		if (originalPlaylist != null) {
	    			final String originalPlaylistId = originalPlaylist.id;
	    			// Each of the four extras must name a string-array resource.
	    			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    			// Saving afterwards needs both the flag and a filename that is not empty.
	    			final boolean saveAfterExpanding =  (!"".equals(filename) 
	    					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	    			
	    			// A cancel that arrived before this intent left the queue stops the expand
	    			// before any resources are read.
	    			if (cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, originalPlaylist.id);
	    				return;
	    			} else {
	    				if (originalPlaylist != null) {
	    			    	final Resources r = getResources();
	    			    	if (r != null) {
	    						// The builder takes the original's id and name and copies its
	    						// description, info, author and image. It then adds tracks from
	    						// the four resource arrays.
	    						expander = new Playlist.Builder(
	    								originalPlaylist.id, 
	    								originalPlaylist.name);

	    						if (expander != null) {
		    						final String[] files = r.getStringArray(filesResId);
		    		    			final String[] titles = r.getStringArray(titlesResId);
		    		    			final String[] descriptions = r.getStringArray(descriptionsResId);
		    		    			final String[] trackTypes = r.getStringArray(trackTypesResId);

		    		    			expander.description = originalPlaylist.description;
		    			    		expander.info = originalPlaylist.info;
		    			    		expander.author = originalPlaylist.author;
		    			    		expander.image = originalPlaylist.image;
		    			    		playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	    						}
	    			    	}
	    				}
	    			}
	    			
					// The builder can be cancelled from the main thread while it builds, and that
					// takes precedence over any playlist it returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (playlist != null) {
				    	setStatus(PlaylistStatus.EXPANDED);
				    	
				    	if (playlist != null) {
				    		final Intent bcast = new Intent();
				    		bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);	
				    		bcast.addCategory(Intent.CATEGORY_DEFAULT);
				    		// The playlist is stored before the broadcast is sent, so receivers
				    		// that call getPlaylist see the expanded one.
				    		currentPlaylist = playlist;
				    		bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    		sendBroadcast(bcast);
				    	}
				    	
				    	// The save runs after the EXPANDED broadcast, so the status moves on to
				    	// SAVING and then to SAVED or ERROR_SAVING.
				    	if (saveAfterExpanding) {
					    	savePlaylist(playlist, filename);
				    	}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
	    		} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
    		} else if (ACTION_SAVE.equals(action)) {
		    	setStatus(PlaylistStatus.SAVING);

		    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no current playlist is set, savePlaylist reports ERROR_SAVING.
				playlist = getPlaylist();
		    	
		    	savePlaylist(playlist, filename);
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file loaded and is fresh enough; otherwise it returns null
	 * and leaves the reason in status. With the default limit, a file last modified 25 hours
	 * before loading began is 90,000,000 ms old, which is more than 86,400,000, so the status
	 * becomes STALE and nothing is parsed. A timestamp in the future gives a negative age and is
	 * also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistFile();
    	if (loader != null) {
    		try {
	    		// The time is taken before the load, so age is measured from when loading began.
	    		final long currentTimeMsec = System.currentTimeMillis();
	    		loader.load(this, filename);
	    		
	    		if (loader.isCancelled() || loader.hasFailed()) { // Loader stopped loading?
	    			// Don't try parsing.
	    		} else {
		    		final long ageInMsec = (currentTimeMsec - loader.lastModified);
					if (maxAgeMilliseconds > 0 && (ageInMsec < 0 || ageInMsec > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
	    		}
    		} catch (FileNotFoundException e) {
    			// FileNotFoundException is caught first because it is a subclass of IOException.
    			// This order keeps NOT_FOUND separate from ERROR_LOADING.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}

    	return playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename. The loader field is reused so that
	 * onStartCommand and onDestroy can reach the save. On success it sends PLAYLIST_SAVED and
	 * returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
	    	if (loader != null) {
	    		try {
		    		loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
		    		final Intent bcast = new Intent();
		    		bcast.setAction(Audio131246_PlaylistManager.BROADCAST_PLAYLIST_SAVED);	
		    		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		    		bcast.putExtra(EXTRA_FILENAME, filename);
		    		sendBroadcast(bcast);
	    			return;
	    		} catch (IOException e) {
					e.printStackTrace();
	    		}
	    	}
		}
		
		// Reached only when the playlist couldn't be saved
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously on this worker thread, so a getStatus call made after any later
	 * broadcast sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.talvalia.anna.tamer.hossny2018.Audio131246.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Always carries the current status name, so receivers can tell a cancel from a failure.
	 * Filename and playlist id are added only when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent bcast = new Intent();
		bcast.setAction(BROADCAST_ERROR);	
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(bcast);
	}
	
	
	// Constants
	public static final String ACTION_CANCEL = "com.talvalia.anna.tamer.hossny2018.Audio131246.PlaylistManager.action.CANCEL";
	/**
	 * ACTION_CANCEL is handled in onStartCommand; the other three actions are handled in
	 * onHandleIntent.
	 */
	public static final String ACTION_LOAD = "com.talvalia.anna.tamer.hossny2018.Audio131246.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.talvalia.anna.tamer.hossny2018.Audio131246.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.talvalia.anna.tamer.hossny2018.Audio131246.PlaylistManager.action.SAVE";

	/**
	 * These keys are read from incoming intents and also written into result broadcasts.
	 */
	public static final String EXTRA_FILENAME = "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// Broadcast status messages.
	// Use with addCategory(Intent.CATEGORY_DEFAULT)
	public static final String BROADCAST_ERROR = "com.talvalia.anna.tamer.hossny2018.Audio131246.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.talvalia.anna.tamer.hossny2018.Audio131246.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.talvalia.anna.tamer.hossny2018.Audio131246.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.talvalia.anna.tamer.hossny2018.Audio131246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.talvalia.anna.tamer.hossny2018.Audio131246.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	// Default maximum age of a saved playlist before it counts as stale: one day.
	public static final long defaultMaxAgeMilliseconds = 1 * 24 * 60 * 60 * 1000; 
}

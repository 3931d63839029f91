/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the job from the intent action. Progress is kept both in the volatile status field and
 * as the enum name under "STATUS" in a private SharedPreferences file, which the static read
 * helpers poll from other components. A loaded or expanded playlist becomes the static
 * currentPlaylist, which later EXPAND and SAVE requests read, so one of those must have run first.
 * Results go out as default-category broadcasts carrying filename, status or playlist id extras. A
 * CANCEL intent is caught in onStartCommand on the main thread to stop the work in flight.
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

import com.talvalia.anna.tamer.hossny2018.Playlist.Builder;
import com.talvalia.anna.tamer.hossny2018.Playlist.PlaylistFile;
import com.talvalia.anna.tamer.hossny2018.Playlist.PlaylistFile.FileStopMode;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio131241_PlaylistManager extends IntentService {
	
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile.
     * Nothing resets it, so later requests to the same instance also see it as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written by updateStatus; broadcastError and the not-loaded broadcast
     * put its name in their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load or save, so onStartCommand and onDestroy can stop whichever file
     * operation is current.
     */
    private volatile PlaylistFile fileStore;
    /**
     * Holds the builder of the latest expansion so a cancel or onDestroy can stop it; it stays set
     * after the expansion finishes.
     */
    private volatile Builder expander;
    
    
    /**
     * Static, so the playlist outlives this service instance and is shared with callers through
     * the getter and setter below.
     */
    private static Playlist currentPlaylist;
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Convenience method to return current playlist status.
     * 
     * @param context
     * 		current context
     * @return
     * 		playlist status as {@link PlaylistStatus}
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	// With no stored value the result is UNKNOWN. A stored string must be an exact enum name,
    	// since valueOf throws otherwise; updateStatus only ever writes names.
    	PlaylistStatus myStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.talvalia.anna.tamer.hossny2018.Audio131241.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null  &&  sharedPrefs.contains("STATUS")) {
			myStatus = PlaylistStatus.valueOf(
    			sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
    	return myStatus;
    }
    
    /**
     * Whether the {@link Audio131241_PlaylistManager} is in the process of loading a playlist from
     * storage or expanding a playlist
     * 
     * @param context
     * 		the current context
     * @return
     * 		<code>true</code> if the {@link Audio131241_PlaylistManager} is loading/expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	// EXPANDING counts here and in isSavingOrExpanding, because an expansion both replaces
    	// currentPlaylist and may save it afterwards.
    	PlaylistStatus status = readStatus(context);
    	
    	return (status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Whether the {@link Audio131241_PlaylistManager} is in the process of saving a playlist or expanding
     * a playlist
     * 
     * @param context
     * 		the current context
     * @return
     * 		<code>true</code> if the {@link Audio131241_PlaylistManager} is saving/expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	
    	return (status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Whether the {@link Audio131241_PlaylistManager} is in the process of expanding a playlist.
     *
     * @param context
     * 		the current context
     * @return
     * 		<code>true</code> if the {@link Audio131241_PlaylistManager} is expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	
    	return (status == PlaylistStatus.EXPANDING);
    }
    
	/**
	 * Private method to load a saved playlist
	 * 
	 * @param filename
	 * 		name of the playlist file to load
	 * @param maxAgeMillis
	 * 		maximum age (from last updated) of file
	 * @return
	 * 		a loaded playlist, <code>null</code> if not loaded
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist newPlaylist = null;
    	fileStore = new PlaylistFile();
    			
    	if (fileStore != null) {
	    	try {
	    		// Taken before load, so the time spent reading the file does not add to the
	    		// playlist's age.
	    		long now = System.currentTimeMillis();
	    		
                fileStore.load(this, filename);
                // A cancelled or failed load returns null without setting a new status, leaving it
                // at LOADING.
                if (!(fileStore.isCancelled() || fileStore.hasFailed())) {
	                long playlistAge = now - fileStore.lastModified;
	                // With the one-day default, maxAgeMillis is 86,400,000. A file modified 30
	                // hours ago gives a playlistAge of 108,000,000, which is stale, and so is a
	                // negative age from a timestamp in the future. A maxAgeMillis of zero or less
	                // turns the check off.
	                boolean isPlaylistStale =
	                		(maxAgeMillis > 0L)  &&  (playlistAge < 0L  ||  playlistAge > maxAgeMillis);
	                
	                if (isPlaylistStale) {
	                	updateStatus(PlaylistStatus.STALE);
	                }
	                else {
	                	newPlaylist = fileStore.toPlaylist(this);
	            	    updateStatus(PlaylistStatus.FRESH);
	                }
                }
	    	}
	    	catch (FileNotFoundException e) {
	    		// FileNotFoundException is a subclass of IOException, so this handler separates a
	    		// missing file (NOT_FOUND) from other read errors (ERROR_LOADING).
	    		updateStatus(PlaylistStatus.NOT_FOUND);
	    	}
	    	catch (IOException e) {
		   	   	e.printStackTrace();
		   	    updateStatus(PlaylistStatus.ERROR_LOADING);
			}
	       	
    	}
    	return newPlaylist;
	}
    
    private void savePlaylist(Playlist p, String filename) {
    	boolean hasErrorOccurred = false;
    	// A null playlist, or a null or empty filename, skips writing and falls through to
    	// ERROR_SAVING with an error broadcast.
    	if (p != null  &&  filename != null  &&  !"".equals(filename)) {
    		// SAVING also tells onDestroy not to stop this file store while it writes.
    		updateStatus(PlaylistStatus.SAVING);
    		fileStore = new PlaylistFile(p);
            if (fileStore != null) {
            	try {
					fileStore.save(this, filename);
	            	// SAVED is stored before the broadcast, so a receiver polling readStatus
	            	// already sees it.
	            	updateStatus(PlaylistStatus.SAVED);
	            	
	                Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction("com.talvalia.anna.tamer.hossny2018.Audio131241.PlaylistManager.broadcast.PLAYLIST_SAVED");
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                broadcastIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					hasErrorOccurred = true;
					e.printStackTrace();
				}
            }
            else {
            	return;
            }
    	}
    	else {
    		hasErrorOccurred = true;
    	}
    	if (hasErrorOccurred) {
        	updateStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
    	}
    }
    
	private void updateStatus(PlaylistStatus newStatus) {
		// The field is set first because callers often call broadcastError right after, and it
		// reads this field.
		status = newStatus;
		
		SharedPreferences sharedPrefs = getSharedPreferences("com.talvalia.anna.tamer.hossny2018.Audio131241.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the new value is visible to readStatus before
				// this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra carries whatever updateStatus last set, so callers update the status first.
	 * The filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        
        broadcastIntent.setAction("com.talvalia.anna.tamer.hossny2018.Audio131241.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
		sendBroadcast(broadcastIntent);
	}
	
    public Audio131241_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio131241_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    @Override
    public void onDestroy() {
    	// While a save is in progress the file store is left alone; otherwise a running or pending
    	// one is switched to the ABORT stop mode. A running or pending expander is cancelled in
    	// either case.
    	if (status != PlaylistStatus.SAVING) {
	    	if (fileStore != null) {
	    		if (fileStore.isRunning()  ||  fileStore.isPending()) {
	    			fileStore.stopMode = FileStopMode.ABORT;
	        	}
	    	}
    	}
    	
    	if (expander != null) {
    		if (expander.isRunning()  ||  expander.isPending()) {
    			expander.cancel();
    		}
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	
            final String action = intent.getAction();
            
            // LOAD reads FILENAME and an optional maximum age, which defaults to 24*60*60*1000 =
            // 86,400,000 ms, one day.
            if ("com.talvalia.anna.tamer.hossny2018.Audio131241.PlaylistManager.action.LOAD".equals(action)) {
            	updateStatus(PlaylistStatus.LOADING);
            	
            	String filename = intent.getStringExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME");
            	long maxAgeMillis = intent.getLongExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
            	
            	if (filename != null  &&  !"".equals(filename)) {

                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
            		
            	    // Cancellation wins over a successful read, so even a loaded playlist is then
            	    // reported as CANCELLED_LOADING. The expander checked here may be left over
            	    // from an earlier expansion on this instance.
            	    if (cancelled  ||
            	    	(fileStore != null  &&  fileStore.isCancelled())  ||
            	    	(expander != null  &&  expander.isCancelled())) {
            	    	
            	    	updateStatus(PlaylistStatus.CANCELLED_LOADING);
            	    	broadcastError(filename, null);
            	    }
            	    else if (loadedPlaylist != null) {
	                    if (loadedPlaylist != null) {
	                        Intent broadcastIntent = new Intent();
	                        
	                        broadcastIntent.setAction("com.talvalia.anna.tamer.hossny2018.Audio131241.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // currentPlaylist is replaced before the broadcast, so receivers that
	                        // call getCurrentPlaylist get the new playlist.
	                        currentPlaylist = loadedPlaylist;
	                        broadcastIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME", filename);
	                		sendBroadcast(broadcastIntent);
	                    }
            	    }
            	    else {
                        Intent broadcastIntent = new Intent();
            	    	// We are unable to load a previously-saved playlist file
            	    	// (missing, stale or unreadable); notify clients with the status.
                        broadcastIntent.setAction("com.talvalia.anna.tamer.hossny2018.Audio131241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING after an internal cancel or failure.
                        broadcastIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME", filename);
                		sendBroadcast(broadcastIntent);
            	    }
            	}
            	else {
    	    		// missing name of local playlist file
            	    updateStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
            	}
            }
            else if ("com.talvalia.anna.tamer.hossny2018.Audio131241.PlaylistManager.action.EXPAND".equals(action)) {
            	updateStatus(PlaylistStatus.EXPANDING);
            	
            	// EXPAND works from the current playlist; its id is kept in originalId for the
            	// error broadcasts below.
            	Playlist partialPlaylist = currentPlaylist;
            	Playlist expandedPlaylist = null;
            	
            	if (partialPlaylist != null) {
                	String originalId = partialPlaylist.id;
                	
                	// Callers must supply all four ids, each naming a string array resource. The
                	// default of 0 is not a resource id, and getStringArray throws
                	// Resources.NotFoundException for it.
                	int filesResId = intent.getIntExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILES_RES_ID", 0);
                	int titlesResId = intent.getIntExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.TITLES_RES_ID", 0);
                	int descriptionsResId = intent.getIntExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                	int trackTypesResId = intent.getIntExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                	String saveFilename = intent.getStringExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME");
                	boolean saveAfterExpanding = false;
                	// A null filename also passes this test; if the flag is then true,
                	// savePlaylist reports ERROR_SAVING.
                	if (!"".equals(saveFilename)) {
                		saveAfterExpanding = intent.getBooleanExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                	}
                	// A cancel that arrives before building starts ends the request here, without
                	// reading the resources.
                	if (cancelled) {
                    	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, partialPlaylist.id);
                    	return;
                	}
                	else if (partialPlaylist != null) {
                		Resources resources = getResources();
                		if (resources != null) {
                			// The new builder keeps the partial playlist's id and name, copies its
                			// author, info, description and image, and adds tracks from the four
                			// parallel resource arrays.
                			expander = new Builder(partialPlaylist.id, partialPlaylist.name);
                			if (expander != null) {
		                		String[] filePatterns = resources.getStringArray(filesResId);
		                		String[] titles = resources.getStringArray(titlesResId);
		                		String[] descriptions = resources.getStringArray(descriptionsResId);
		                		String[] trackTypes = resources.getStringArray(trackTypesResId);
		                		
		                		expander.author = partialPlaylist.author;
		                		expander.info = partialPlaylist.info;
		                		expander.description = partialPlaylist.description;
		                		expander.image = partialPlaylist.image;

		                		expandedPlaylist = expander.addTracks(filePatterns, titles, descriptions, trackTypes).build();
                			}
                		}
                	}
                	
                	// A builder cancelled mid-build takes precedence over any result. The error
                	// broadcasts use originalId because expandedPlaylist may be null.
                	if (expander != null  &&  expander.isCancelled()) {
                    	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, originalId);
                	}
                	else if (expandedPlaylist != null) {
                		updateStatus(PlaylistStatus.EXPANDED);
                		if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            
                            broadcastIntent.setAction("com.talvalia.anna.tamer.hossny2018.Audio131241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    		sendBroadcast(broadcastIntent);
                		}
                		// Saving happens after the EXPANDED broadcast, so status moves from
                		// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                		if (saveAfterExpanding) {
                			savePlaylist(expandedPlaylist, saveFilename);
                		}
                	}
                	else {
                    	updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, originalId);
                	}
            	}
            	else {
            		// no current playlist to expand; send error broadcast
                	updateStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            	}
            }
            else if ("com.talvalia.anna.tamer.hossny2018.Audio131241.PlaylistManager.action.SAVE".equals(action)) {
            	// SAVE writes whatever currentPlaylist holds; with none loaded, the save reports
            	// ERROR_SAVING.
            	updateStatus(PlaylistStatus.SAVING);
            	
            	Playlist playlist = currentPlaylist;
            	String filename = intent.getStringExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME");
            	savePlaylist(playlist, filename);
            }
            else if ("com.talvalia.anna.tamer.hossny2018.Audio131241.PlaylistManager.action.CANCEL".equals(action)) {
            	// cancelling is handled in onStartCommand()
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while the worker is still busy with an earlier request.
        if (intent != null  &&  "com.talvalia.anna.tamer.hossny2018.Audio131241.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        	cancelled = true;
        	
        	if (fileStore != null) {
    			fileStore.stopMode = FileStopMode.ABORT;
        	}
        	if (expander != null)  {
        		expander.cancel();
        	}
        	// The CANCEL intent is still passed to the superclass and queued, and onHandleIntent
        	// then does nothing with it.
        	stopSelf();
        }
    	return super.onStartCommand(intent, flags, startId);
    }
    
}

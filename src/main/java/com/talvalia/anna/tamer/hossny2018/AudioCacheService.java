package com.talvalia.anna.tamer.hossny2018;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.talvalia.anna.tamer.hossny2018.CacheItem.CacheState;
import com.talvalia.anna.tamer.hossny2018.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;

/**
 * Runs cache downloads, deletion, saving and loading through separate services. It follows their
 * results through three receivers that are registered in onCreate and unregistered in onDestroy.
 */
public class AudioCacheService extends Service implements CacheServiceHolder {

	public static final String 
			ACTION_DOWNLOAD = "com.talvalia.anna.tamer.hossny2018.AudioCache.action.DOWNLOAD",
			ACTION_DELETE = "com.talvalia.anna.tamer.hossny2018.AudioCache.action.DELETE",
			ACTION_SET_ITEM = "com.talvalia.anna.tamer.hossny2018.AudioCache.action.SET_ITEM",
			ACTION_START = "com.talvalia.anna.tamer.hossny2018.AudioCache.action.START",
			ACTION_SAVE_CACHE = "com.talvalia.anna.tamer.hossny2018.AudioCache.action.SAVE_CACHE",
			ACTION_LOAD_CACHE = "com.talvalia.anna.tamer.hossny2018.AudioCache.action.LOAD_CACHE";

	
	public static final String
			BROADCAST_DOWNLOADING = "com.talvalia.anna.tamer.hossny2018.AudioCache.broadcast.DOWNLOADING",
			BROADCAST_DOWNLOADED = "com.talvalia.anna.tamer.hossny2018.AudioCache.broadcast.DOWNLOADED",
			BROADCAST_ALREADY_IN_CACHE = "com.talvalia.anna.tamer.hossny2018.AudioCache.broadcast.ALREADY_IN_CACHE",
			BROADCAST_STATUS_CHANGE = "com.talvalia.anna.tamer.hossny2018.AudioCache.broadcast.STATUS_CHANGE",
			BROADCAST_LOADED = "com.talvalia.anna.tamer.hossny2018.AudioCache.broadcast.LOADED",
			BROADCAST_SAVED = "com.talvalia.anna.tamer.hossny2018.AudioCache.broadcast.SAVED",
			BROADCAST_DELETED = "com.talvalia.anna.tamer.hossny2018.AudioCache.broadcast.DELETED",
			BROADCAST_CANCELLED = "com.talvalia.anna.tamer.hossny2018.AudioCache.broadcast.CANCELLED",
			BROADCAST_ERROR = "com.talvalia.anna.tamer.hossny2018.AudioCache.broadcast.ERROR";

	
	public static final String 
			EXTRA_FROM_URI = "com.talvalia.anna.tamer.hossny2018.extra.FROM_URI",
			EXTRA_TO_PATH = "com.talvalia.anna.tamer.hossny2018.extra.TO_PATH",
			EXTRA_AUDIO_CACHE = "com.talvalia.anna.tamer.hossny2018.extra.AUDIO_CACHE",
			EXTRA_ERROR_MESSAGE = "com.talvalia.anna.tamer.hossny2018.extra.ERROR_MESSAGE",
			EXTRA_ACCEPT_HEADER = "com.talvalia.anna.tamer.hossny2018.extra.ACCEPT_HEADER",
			EXTRA_AUTOPLAY = "com.talvalia.anna.tamer.hossny2018.extra.AUTOPLAY",
			EXTRA_OVERWRITE = "com.talvalia.anna.tamer.hossny2018.extra.OVERWRITE",
			EXTRA_UNACCEPTABLE_MIME_TYPES = "com.talvalia.anna.tamer.hossny2018.extra.UNACCEPTABLE_MIME_TYPES",
			EXTRA_STATUS = "com.talvalia.anna.tamer.hossny2018.extra.STATUS",
			EXTRA_FILE = "com.talvalia.anna.tamer.hossny2018.extra.FILE",
			EXTRA_FILENAME = "com.talvalia.anna.tamer.hossny2018.extra.FILENAME";



	private final Handler handler = new Handler();
	
	private CacheListener listener;
	
	private AudioCacheSaverReceiver saverReceiver;
	

	private FileDownloaderReceiver downloaderReceiver;
	
	private AudioCacheLoaderReceiver loaderReceiver;
	
	private boolean loading, saving;
	
	/**
	 * Keep the empty string, not null, as the "none" value for these names. Most checks test
	 * length, and equals comparisons need a non-null receiver.
	 */
	private String loadedFileName = "", pendingFileName = "", pendingLoadName, pendingSaveName;
	

	private CacheServiceHolder cache = new AudioCacheMap();
	
	
	/**
	 * No arg Constructor
	 */
	public AudioCacheService() {	}

	
	/**
	 * Broadcast that a given file is already in the cache
	 * @param filePath the file path 
	 */
	final void broadcastAlreadyDownloaded(final String fromUri, final String filePath, 
			boolean autoPlay) {
		final Intent intent = new Intent();
		intent.setAction	(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
		// Setting the package limits delivery to receivers inside this app.
		intent.setPackage	(getPackageName());
		intent.addCategory	(Intent.CATEGORY_DEFAULT);
		intent.putExtra		(AudioCacheService.EXTRA_FROM_URI,fromUri);
		intent.putExtra		(AudioCacheService.EXTRA_TO_PATH,filePath);
		intent.putExtra		(AudioCacheService.EXTRA_AUTOPLAY, autoPlay);
		
		sendBroadcast(intent);
		
	}

	
	/**
	 * Broadcast that a given file has been downloaded
	 * @param filePath the file path 
	 */
	final void broadcastDownloaded(final String fromUri, final String filePath, 
			boolean autoPlay) {
		final Intent intent = new Intent();
		intent.setAction	(AudioCacheService.BROADCAST_DOWNLOADED);
		intent.setPackage	(getPackageName());
		intent.addCategory	(Intent.CATEGORY_DEFAULT);
		intent.putExtra		(AudioCacheService.EXTRA_FROM_URI,fromUri);
		intent.putExtra		(AudioCacheService.EXTRA_TO_PATH,filePath);
		intent.putExtra		(AudioCacheService.EXTRA_AUTOPLAY, autoPlay);
		
		sendBroadcast(intent);
	}

	
	/**
	 * Broadcast that a given file is downloading
	 * @param filePath the file path 
	 */
	final void broadcastDownloading(final String fromUri, final String filePath) {
		final Intent intent = new Intent();
		intent.setAction	(AudioCacheService.BROADCAST_DOWNLOADING);
		intent.setPackage	(getPackageName());
		intent.addCategory	(Intent.CATEGORY_DEFAULT);
		intent.putExtra		(AudioCacheService.EXTRA_FROM_URI,fromUri);
		intent.putExtra		(AudioCacheService.EXTRA_TO_PATH,filePath);
		
		this.sendBroadcast(intent);
	}

	
	/**
	 * Broadcast that a given file has been cancelled
	 * @param filePath the file path 
	 */
	final void broadcastCancelled(final String filePath) {
		final Intent intent = new Intent();
		intent.setAction	(AudioCacheService.BROADCAST_CANCELLED);
		intent.setPackage	(getPackageName());
		intent.addCategory	(Intent.CATEGORY_DEFAULT);
		// The cancelled name goes into EXTRA_FILENAME, not EXTRA_TO_PATH, unlike the other file
		// broadcasts.
		intent.putExtra		(AudioCacheService.EXTRA_FILENAME,filePath);

		sendBroadcast(intent);
	
	}

	
	/**
	 * Broadcast that a given file has been deleted
	 * @param filePath the file path 
	 */
	final void broadcastDeleted(final String fromUri, final String filePath) {
		final Intent intent = new Intent();
		intent.setAction	(AudioCacheService.BROADCAST_DELETED);
		intent.setPackage	(getPackageName());
		intent.addCategory	(Intent.CATEGORY_DEFAULT);
		intent.putExtra		(AudioCacheService.EXTRA_FROM_URI,fromUri);
		intent.putExtra		(AudioCacheService.EXTRA_TO_PATH,filePath);
		
		sendBroadcast(intent);
	
	}

	
	/**
	 * Broadcast an error with an empty file name.
	 */
	final void broadcastError() 
	{
		final Intent intent = new Intent();
		intent.setAction	(AudioCacheService.BROADCAST_ERROR);
		intent.setPackage	(getPackageName());
		intent.addCategory	(Intent.CATEGORY_DEFAULT);
		intent.putExtra		(AudioCacheService.EXTRA_FILE,"");
		
		sendBroadcast(intent);
	
	}

	
	/**
	 * Broadcast an error, passing the given text as the file extra.
	 * @param file the value put into the file extra
	 */
	final void broadcastError(final String file) 
	{
		final Intent intent = new Intent();
		intent.setAction	(AudioCacheService.BROADCAST_ERROR);
		intent.setPackage	(getPackageName());
		intent.addCategory	(Intent.CATEGORY_DEFAULT);
		intent.putExtra		(AudioCacheService.EXTRA_FILE,file);
		
		sendBroadcast(intent);
	
	}

	
	/**
	 * Broadcast an error along with its message.
	 * @param fileName the file that caused the problem.
	 * @param errorMessage the error message
	 */
	final void broadcastError(final String fileName, final String errorMessage) 
	{
		final Intent intent = new Intent();
		intent.setAction	(AudioCacheService.BROADCAST_ERROR);
		intent.setPackage	(getPackageName());
		intent.addCategory	(Intent.CATEGORY_DEFAULT);
		intent.putExtra		(AudioCacheService.EXTRA_ERROR_MESSAGE,errorMessage);
		intent.putExtra		(AudioCacheService.EXTRA_FILE,fileName);
		
		sendBroadcast(intent);
	
	}

	
	/**
	 * Broadcast that the status of an item's file has been changed
	 * @param filePath the file path 
	 */
	final void broadcastStatus(final String filePath, final CacheState newStatus) {
		final Intent intent = new Intent();
		intent.setAction	(AudioCacheService.BROADCAST_STATUS_CHANGE);
		intent.setPackage	(getPackageName());
		intent.addCategory	(Intent.CATEGORY_DEFAULT);
		// The status travels as the enum name string, so receivers must convert it back with
		// CacheState.valueOf.
		intent.putExtra		(AudioCacheService.EXTRA_STATUS,newStatus.name());
		intent.putExtra		(AudioCacheService.EXTRA_FILE,filePath);
		
		sendBroadcast(intent);
	
	}

	
	/**
	 * Check if the cache contains a {@code CacheItem} whose fileName
	 * matches the one provided
	 * 
	 * @param aFileName the file name to check
	 * @return true if a matching {@code CacheItem} is found; false otherwise.
	 */
	@Override
	public final boolean 
	hasItem(final String aFileName) {
		
		// cache is null after onDestroy. Every holder method checks for that and returns a neutral
		// default.
		if (cache != null) {
			return cache.hasItem(aFileName);
		}
		
		return false;
	}


	/**
	 * Returns the absolute file path of the cache directory
	 */
	@Override
	public final String 
	getCacheDirectory() { 
		return cache != null ? cache.getCacheDirectory() : "";
	}
	

	/**
	 * 
	 * @param aFileName the file name
	 * @return true if the item is cached; false otherwise.
	 */
	@Override
	public final boolean 
	isCached(final String aFileName) {
		return cache != null ? cache.isCached(aFileName) : false;
	}
	

	/**
	 * Get the cache status of a given file
	 * @param fileName the file name of the item to find
	 * @return the item's status, or {@code CacheState.NONE} if there is no cache
	 */
	@Override
	public final CacheState 
	getStatus(final String fileName) {
		return cache != null ? cache.getStatus(fileName) : CacheState.NONE;
	}

	
	/**
	 * Get the cache item for the file with the name provided
	 * @param aFileName the file name
	 * @return the CacheItem that matches the file name provided, or an empty CacheItem if there is no cache.
	 */
	@Override
	public final CacheItem 
	getItem(final String aFileName) {
		return cache != null ? cache.getItem(aFileName) : CacheItem.empty();
	}


	/**
	 * Get the path for the file with the name provided
	 * @param fileName
	 * @return the file path, or an empty string if there is no cache.
	 */
	@Override
	public final String getFilePath(final String fileName) {
		return cache != null ? cache.getFilePath(fileName) : "";
	}
	

	/**
	 * Get the local file name for the file located at the URL provided
	 * @param fileURL
	 * @return the local file name
	 */
	@Override
	public final String getFileNameFor(String fileURL) {
		return cache != null ? cache.getFileNameFor(fileURL) : "";
	}

	
	/**
	 * Create a local filename for the file that is located at the fromURL provided.
	 */
	@Override
	public final String 
	createFilePath(final String fromURL) {
		return cache != null ? cache.createFilePath(fromURL) : "";
	}


	/**
	 * Get the file path and designate that file as the main cache to be used within the app.
	 * @param fileName the name of the cache file
	 */
	final void 
	loadCache(final String fileName) {
		
		// The check against pendingLoadName stops a second request for the same file while its
		// load is still running. An empty or null name is ignored.
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(pendingLoadName)) {
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
			
			loading = true;
			pendingLoadName = fileName;
			startService(intent);
			
			// The requested switch is now being served, so the queued name is cleared to keep the
			// saver receiver from loading it again.
			if (fileName.equals(pendingFileName)) {
				pendingFileName = ""; 
			}
		}
		
	}


	/**
	 * Save the contents of the cache into a persistent file so that it can be loaded when the app is
	 * loaded again
	 * @param aFileName the name of the cache file
	 */
	final private void 
	saveCache(final String aFileName) {
		
		// The cache is sent to the saver as a parcelable AudioCacheMap, so the field must hold
		// that type whenever a save runs. A repeat request for a save already pending is dropped.
		if (aFileName != null && aFileName.length() > 0 && cache != null && !aFileName.equals(pendingSaveName)) {
			final Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
			intent.putExtra(AudioCacheService.EXTRA_FILENAME,aFileName);
			saving = true;
			pendingSaveName = aFileName;
			startService(intent);
		}
	}
	

	/**
	 * Save the current cache's data, then load the given cache file
	 * @param aCacheFileName the name of the new cache file to be used
	 */
	public final void switchCache(final String aCacheFileName) {
		
		// Switching happens in two steps: the current cache is saved first, and the new one is
		// loaded only once the saver reports back, through pendingFileName. aCacheFileName must
		// not be null. A request for the name already loaded just clears any queued switch.
		if (aCacheFileName.length()>0) {
			if ( loadedFileName==null || loadedFileName.length() == 0 ) {
				// We do not currently have a cache to save.
				loadCache(aCacheFileName);
			}
			else {
				if ( !aCacheFileName.equals(loadedFileName)) {
				pendingFileName = aCacheFileName;
					saveCache(loadedFileName);
				}
				else {
					pendingFileName = "";
				}
			}
		}
	}



	@Override
	public final void 
	setListener(CacheListener listener) {

		this.listener = listener;
		
	}


	@Override
	public final void 
	setProgress(String fileName, int progress) { 
		if (cache != null) { cache.setProgress(fileName, progress); }	}


	@Override
	public final void 
	setProgressAndStatus(String fileName, int progress, CacheState aStatus) { 
		if (cache != null) { 
			cache.setProgressAndStatus(fileName, progress, aStatus); }	}


	@Override
	public final void 
	setStatus(String fileName, CacheState aStatus) { 
		if (cache != null) { 
			cache.setStatus(fileName, aStatus); }	}


	@Override
	public final void 
	setPath(String fileName, String aPath) { 
		if (cache != null) { cache.setPath(fileName, aPath); } }


	@Override
	public final void 
	setDownloaded(String fileName, boolean downloaded) { 
		if (cache != null) { cache.setDownloaded(fileName, downloaded); } }


	/**
	 * Request the download of a file that is located at the given fromURL
	 * 
	 * @param fromURL the URL of the file to be downloaded
	 * @param overwrite true if the file is to be overwritten if it exists
	 * @param autoPlay passed along with the download and its broadcasts
	 * @return TRUE if the request was successful false otherwise.
	 */
	public final boolean 
	requestDownload(final String fromURL, final boolean overwrite, final boolean autoPlay)
	{
		if ( cache!=null && fromURL!= null && fromURL.length() > 0 ) {

			// If the file has already been downloaded, there is no point in redownloading it.
			if (!overwrite && cache.isCached(fromURL)) {

				final String filePath = cache.getFilePath(fromURL);
				
				// If we have an invalid file path, we can't do much about it.
				if (new File(filePath).exists()) {
					cache.setStatus(fromURL, CacheState.READY);
					broadcastAlreadyDownloaded(fromURL, filePath, autoPlay);
					return true;
				}
			}
			
			// If storage is not writable, nothing is queued and the method returns false.
			if (StorageUtils.isStorageWritable()) {
				cache.setStatus(fromURL, CacheState.QUEUED);
				
				// The directory may not exist, so we create it.
				(new File(cache.getCacheDirectory())).mkdirs();
				// Create a local file path for the passed URI.
				String audioFilePath = cache.createFilePath(fromURL);
				
				// Set the new file path as the local file's path.
				cache.setPath(fromURL, audioFilePath);
				final Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromURL);
				intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromURL));
				intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
				intent.putExtra(EXTRA_OVERWRITE, overwrite);
				
				ArrayList<String> unacceptables = new ArrayList<>();
				unacceptables.add("text/html");
				intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptables);
	
				startService(intent);
				return true;
			}
		}
		
		return false;
	}
	
	
	
	/**
	 * Cancel the download of a specified file
	 * 
	 * @param aUri the name of the file to be cancelled
	 */
	public final void 
	cancelDownload(final String aUri) {
		if ( cache!=null && aUri != null && aUri.length() > 0) {
			
			final CacheState status = cache.getStatus(aUri);
			
			// Only a download in progress is cancelled
			if (status != CacheState.QUEUED) {
				if ( status == CacheState.DOWNLOADING ) {
					final Intent intent = new Intent("com.talvalia.anna.tamer.hossny2018.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra(AudioCacheService.EXTRA_FROM_URI, aUri);
					startService(intent);
				}
			}
		}
	}
	
	
	/**
	 * Delete a cache file if it exists.
	 * 
	 * @param aFileName the file name to be deleted from the cache if it exists.
	 */
	public final boolean 
	deleteCachedFile(final String aFileName) {
		// True means the request was accepted. If a file exists, deletion runs asynchronously, and
		// the outcome arrives later as DELETED or ERROR.
		if (cache != null && aFileName != null && aFileName.length() > 0 && StorageUtils.isStorageWritable() && cache.isCached(aFileName)) {
			final String filePath = cache.getFilePath(aFileName);
			if (filePath != null && filePath.length() > 0) {
			
				if ((new File(filePath)).exists()) {
					
		            FileDeleteTask deleteTask = new FileDeleteTask(
		            		new FileDeleteCallback() {
							
						@Override
						public final void onResult(boolean success) {
							
							// Deleting the file keeps the item in the cache: it is marked not
							// downloaded and READY, so it can be downloaded again.
							if (success) {
								setDownloaded(aFileName, false);
								setStatus(aFileName, CacheState.READY);
								
								broadcastDeleted(aFileName, filePath);
							}
							else {
								broadcastError(aFileName, getString(R.string.unable_to_delete_file, filePath));
							}
						}
					});
		            
		            deleteTask.execute(filePath);
				}
				else {
					// The file is already gone, so only the cache state is updated and no DELETED
					// broadcast is sent.
					cache.setDownloaded(aFileName, false);
					cache.setStatus(aFileName, CacheState.READY);
				}
			}
		}
		else {
			return false;
		}
		
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {

		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}

	

	@Override
	public void onCreate () {
		// The field initializer has already created a map. Only a missing map or the shared EMPTY
		// map gets a fresh instance.
		if (cache != null && cache != AudioCacheMap.EMPTY) {
			// Keep the existing cache
		}
		else {
			cache = new AudioCacheMap();
		}

		cache.setListener(new CacheListener() {
			
			@Override
			public final void 
			onStatusChanged(String fileName, CacheState aStatus) {
				broadcastStatus(fileName, aStatus);
				
				if (listener != null)
					listener.onStatusChanged(fileName, aStatus);
			}
		});

		IntentFilter downloadFilter;

		if (downloaderReceiver == null) {
			downloadFilter = new IntentFilter("com.talvalia.anna.tamer.hossny2018.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.talvalia.anna.tamer.hossny2018.FileDownloader.broadcast.DOWNLOADING");
			downloadFilter.addAction("com.talvalia.anna.tamer.hossny2018.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.talvalia.anna.tamer.hossny2018.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null) { 
				registerNotExportedReceiver(
						downloaderReceiver, downloadFilter);
			}
		}

		if (saverReceiver == null) {
			downloadFilter = new IntentFilter("com.talvalia.anna.tamer.hossny2018.AudioCacheSaver.broadcast.SAVED");
			downloadFilter.addAction("com.talvalia.anna.tamer.hossny2018.AudioCacheSaver.broadcast.CANCELLED");
			downloadFilter.addAction("com.talvalia.anna.tamer.hossny2018.AudioCacheSaver.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) { 
				registerNotExportedReceiver(
						saverReceiver, downloadFilter);
				// The flags are reset together with registration, so a new service instance never
				// waits on a reply meant for an earlier one.
				saving = false;
				pendingSaveName = "";
			}
		}

		if (loaderReceiver == null) {
			downloadFilter = new IntentFilter("com.talvalia.anna.tamer.hossny2018.AudioCacheLoader.broadcast.LOADED");
			downloadFilter.addAction("com.talvalia.anna.tamer.hossny2018.AudioCacheLoader.broadcast.CANCELLED");
			downloadFilter.addAction("com.talvalia.anna.tamer.hossny2018.AudioCacheLoader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) { 
				registerNotExportedReceiver(
						loaderReceiver, downloadFilter);
				loading = false;
				pendingLoadName = "";
			}
		}
	}

	private void registerNotExportedReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// The RECEIVER_NOT_EXPORTED flag exists from API 33 (TIRAMISU) on. Older versions fall
		// back to the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			this.registerReceiver(receiver, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// The intent is taken as non-null. START_NOT_STICKY means the system does not restart this
		// service with a null intent.
		final String action = intent.getAction();

		if (action.equals(AudioCacheService.ACTION_START)) {
			// This is only to launch the service 
		}
		else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if (fileName == null || fileName.length()==0) {
				// A missing or empty name falls back to the default cache file, so a bare
				// SAVE_CACHE intent still saves.
				fileName = "com.talvalia.anna.tamer.hossny2018_cache.dat";
			}
			saveCache(fileName); 
		}
		else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if (fileName == null || fileName.length()==0) {
				// The same default as for saving, so a bare LOAD_CACHE intent reads what a bare
				// SAVE_CACHE wrote.
				fileName = "com.talvalia.anna.tamer.hossny2018_cache.dat";
			}

			loadCache(fileName); 
		}
		else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
			// We do nothing for now
		}
		else if (action.equals(AudioCacheService.ACTION_DOWNLOAD) ) {
			requestDownload( intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI), 
					intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false ),
					intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false ));
			
		}
		else if (action.equals(AudioCacheService.ACTION_DELETE) ) {
			deleteCachedFile( intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI) );
			
		}

		// Work that was killed is not redelivered. Callers must send their request again.
		return START_NOT_STICKY;
	}

	@Override 
	public void 
	onDestroy() {

		if (downloaderReceiver != null) {
			this.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			this.unregisterReceiver(saverReceiver);		
			saverReceiver = null;		
			saving = false;
			pendingSaveName = "";
		}

		if (loaderReceiver != null) {
			this.unregisterReceiver(loaderReceiver);	
			loaderReceiver = null;		
			loading = false;
			pendingLoadName = "";
		}

		// This runs after the receivers are unregistered, so the SAVED reply for this save is
		// never handled here. The save is skipped when no cache file has been loaded, because
		// loadedFileName is empty.
		saveCache(loadedFileName);

		if (cache != null) { cache.setListener(null); }
		// From here on, every CacheServiceHolder method returns its default: false, "", NONE or an
		// empty item.
		cache = null;
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {


		@Override
		public void onReceive(Context aContext, Intent anIntent) {

			final String action = anIntent.getAction();

			// Plain if rather than else-if. This is harmless because an intent has one action, and
			// DOWNLOADED starts its own chain below.
			if ("com.talvalia.anna.tamer.hossny2018.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String audioFileName = anIntent.getStringExtra(EXTRA_FROM_URI);
				
				// Progress for URLs without a cache item is ignored, since requestDownload always
				// creates the item before starting the downloader.
				if (audioFileName != null && audioFileName.length() > 0 && 
						cache.hasItem(audioFileName) ) {
					// If we have a matched cache item, Set its status to `downloading`
					cache.setStatus(audioFileName, CacheState.DOWNLOADING);
					broadcastDownloading(audioFileName, anIntent.getStringExtra(EXTRA_TO_PATH));
				}
			}
			
			if ("com.talvalia.anna.tamer.hossny2018.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String audioFileName = anIntent.getStringExtra(EXTRA_FROM_URI);
				
				if (audioFileName != null && audioFileName.length() > 0 && 
						cache.hasItem(audioFileName) ) {
					
					final String filePath = anIntent.getStringExtra(EXTRA_TO_PATH);
					
					// If we have a matched cache item, Set its status to `downloaded`
					cache.setDownloaded(audioFileName, true);
					cache.setStatus(audioFileName, CacheState.DOWNLOADED);
					
					final boolean autoPlay = anIntent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
					
					broadcastDownloaded(audioFileName, filePath, autoPlay);
				}
			}
			else if ("com.talvalia.anna.tamer.hossny2018.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fileName = anIntent.getStringExtra(EXTRA_FROM_URI);
				if (fileName != null && fileName.length() > 0 && 
						cache.hasItem(fileName) ) {
					// If we have a matched cache item, Set its status to `cancelled`
					cache.setStatus(fileName, CacheState.CANCELLED);
				}
			}
			else if ("com.talvalia.anna.tamer.hossny2018.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fileName = anIntent.getStringExtra(EXTRA_FROM_URI);
				if (fileName != null && fileName.length() > 0 && 
						cache.hasItem(fileName) ) {

					// If we have a matched cache item, Set its status to `error`
					cache.setStatus(fileName, CacheState.ERROR);
					final String errorMessage = anIntent.getStringExtra(EXTRA_ERROR_MESSAGE);
					
					// Without a message, the no-argument broadcastError is used, which sends an
					// empty file extra and so drops the URL as well.
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastError(fileName, errorMessage); 
					}
					else {
						broadcastError();
					}
				}
			}
		}

	}
	
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {


		@Override
		public void onReceive(Context aContext, Intent anIntent) {

			final String action = anIntent.getAction();
			
			if ("com.talvalia.anna.tamer.hossny2018.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String cacheFileName = anIntent.getStringExtra(EXTRA_FILENAME);
				// Replies are matched against pendingLoadName. A reply for a load that is no
				// longer pending, for example after onDestroy reset it, is ignored.
				if (cacheFileName != null && cacheFileName.equals(pendingLoadName)) {
					
					loadedFileName = cacheFileName;
					// The loaded map replaces the current instance entirely. The listener set in
					// onCreate belonged to the old instance, so it has to be attached again below.
					cache = (AudioCacheMap) anIntent.getParcelableExtra(EXTRA_AUDIO_CACHE);
					
					// In case there was an attempt to switch Caches before this load operation was completed
					if (loadedFileName.equals(pendingFileName)) {
						pendingFileName = "";
					}
					
					// Without this listener, status changes on the new map would stop producing
					// STATUS_CHANGE broadcasts and would not reach the outer listener.
					cache.setListener(new CacheListener() {
						
						@Override
						public final void 
						onStatusChanged(String fileName, CacheState aStatus) {
							broadcastStatus(fileName, aStatus);
							
							if (listener != null)
								listener.onStatusChanged(fileName, aStatus);
						}
					});
	
					broadcastLoaded(cacheFileName);
					loading = false;
					pendingLoadName = "";
				}
			}
			else if ("com.talvalia.anna.tamer.hossny2018.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String cacheFileName = anIntent.getStringExtra(EXTRA_FILENAME);
				if (cacheFileName != null && cacheFileName.equals(pendingLoadName)) {
					broadcastCancelled(cacheFileName);
					loading = false;
					pendingLoadName = "";
				}
			}
			else if ("com.talvalia.anna.tamer.hossny2018.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String cacheFileName = anIntent.getStringExtra(EXTRA_FILENAME);
				if (cacheFileName != null && cacheFileName.equals(pendingLoadName)) {
					broadcastError();
					loading = false;
					pendingLoadName = "";
				}
			}
		}
	}
	
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context aContext, Intent anIntent) {
			String action = anIntent.getAction();

			if ("com.talvalia.anna.tamer.hossny2018.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String cacheFileName = anIntent.getStringExtra(EXTRA_FILENAME);
				// Replies that do not match pendingSaveName are ignored, as in the loader
				// receiver.
				if (cacheFileName != null && cacheFileName.equals(pendingSaveName)) {
					broadcastSaved(cacheFileName);
					saving = false;
					pendingSaveName = "";
					
					// The queued switch goes ahead whether the save succeeded, was cancelled or
					// failed, so a switch is never left stuck behind a save.
					if (pendingFileName != null && pendingFileName.length()>0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.talvalia.anna.tamer.hossny2018.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String cacheFileName = anIntent.getStringExtra(EXTRA_FILENAME);
				if (cacheFileName != null && cacheFileName.equals(pendingSaveName)) {
					broadcastCancelled(cacheFileName);
					saving = false;
					pendingSaveName = "";
					
					// Same as after SAVED: the queued load runs even though the save was
					// cancelled.
					if (pendingFileName != null && pendingFileName.length()>0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.talvalia.anna.tamer.hossny2018.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String cacheFileName = anIntent.getStringExtra(EXTRA_FILENAME);
				if (cacheFileName != null && cacheFileName.equals(pendingSaveName)) {
					broadcastError();
					saving = false;
					pendingSaveName = "";
					
					// Same as after SAVED: the queued load runs even though the save failed.
					if (pendingFileName != null && pendingFileName.length()>0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}

	}


	void broadcastLoaded(String cacheFileName) {
		final Intent intent = new Intent();
		intent.setAction	(AudioCacheService.BROADCAST_LOADED);
		intent.setPackage	(getPackageName());
		intent.addCategory	(Intent.CATEGORY_DEFAULT);
		intent.putExtra		(AudioCacheService.EXTRA_FILENAME,cacheFileName);
		
		sendBroadcast(intent);
	}

	
	void broadcastSaved(String cacheFileName) {
		final Intent intent = new Intent();
		intent.setAction	(AudioCacheService.BROADCAST_SAVED);
		intent.setPackage	(getPackageName());
		intent.addCategory	(Intent.CATEGORY_DEFAULT);
		intent.putExtra		(AudioCacheService.EXTRA_FILENAME,cacheFileName);
		
		sendBroadcast(intent);
	}

}

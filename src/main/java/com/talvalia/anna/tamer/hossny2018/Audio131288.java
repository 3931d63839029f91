/*
 * Shows an audio playlist in a RecyclerView with play, pause, stop, previous, next, shuffle and
 * repeat controls, a seek bar and a track title, while playback itself runs in a bound
 * AudioService. Button, row and menu actions mostly become intents started on that service; the
 * service reports back through broadcasts that AudioServiceReceiver applies to the title, buttons,
 * seek bar and blink timer. Loading, expanding and saving the playlist are delegated to
 * Audio131288_PlaylistManager: the playlist is passed through its static current-playlist slot,
 * and PlaylistManagerReceiver swaps the result into the playlist field and hands it to the
 * service. Shuffle and repeat modes are stored in shared preferences and read back whenever a
 * playlist is built or shown. onStart binds both services and registers the receivers, and onStop
 * undoes this, so the service references are only usable between the two calls and only after the
 * asynchronous connection callbacks have run.
 */
package com.talvalia.anna.tamer.hossny2018;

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
import android.text.format.DateUtils;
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
 * Implements the view click listener for the transport and mode buttons, and the adapter's
 * item-click and track-menu callbacks, so row taps and row context menus are handled here.
 */
public class Audio131288 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Applies the audio service's broadcasts to the on-screen controls. Every branch is skipped
	 * unless the service's playlist isSameAs this screen's, so a list started elsewhere cannot
	 * change this display.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist()) {
				// The extra must hold an exact PlaybackState constant name, because Enum.valueOf
				// throws on null or on unknown text.
				if ("com.talvalia.anna.tamer.hossny2018.broadcast.STATE_CHANGED".equals(action)) {
					String stateStr = intent.getStringExtra("com.talvalia.anna.tamer.hossny2018.extra.STATE");
					intent.getIntExtra("com.talvalia.anna.tamer.hossny2018.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(stateStr)) {
						// Preparing shows the new title, switches to the pause button, ends any
						// blink, and zeroes the bar and time text, because the new track starts
						// from the beginning.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getTrackTitle());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							// Stopped returns the bar to zero and shows the play button.
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							// statusText holds the text last given to setTrackTitle, so this test
							// leaves the no-track placeholder in place and only clears a real
							// title.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								// We are displaying the title of the album, so clear that
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						// Paused keeps the pause position on screen but flashes the current time
						// through the blink timer until another state calls stopBlinking.
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}
					// The whole list is redrawn after every state change so each row can reflect
					// the new playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.talvalia.anna.tamer.hossny2018.broadcast.POSITION_CHANGED".equals(action)) {
					// The position is used directly as seek bar progress, on the scale that
					// updateSeekBar set from the service's duration, and is also formatted for the
					// time label.
					if (seekBar != null) {
						int position = intent.getIntExtra("com.talvalia.anna.tamer.hossny2018.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.talvalia.anna.tamer.hossny2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty or missing text falls back to the no-track string. When the service is
					// stopped and a title is showing, the new text is replaced by an empty string
					// rather than shown.
					String text = intent.getStringExtra("com.talvalia.anna.tamer.hossny2018.extra.NOW_PLAYING_TEXT");
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// We are displaying the title of the album, so clear that
							text = "";
						}
					}
					setTrackTitle(text);
				}
				else if ("com.talvalia.anna.tamer.hossny2018.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.talvalia.anna.tamer.hossny2018.broadcast.ERROR".equals(action)) {
					// An error message replaces the title line; a broadcast without a message
					// leaves the title unchanged.
					String errorMessage = intent.getStringExtra("com.talvalia.anna.tamer.hossny2018.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}

	}

	/**
	 * This class receives broadcasts from the SetRingtoneService
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	/**
	 * This class receives broadcasts from the playlist manager service
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Handles the playlist manager's results. A loaded or expanded list replaces the playlist
		 * field, keeps the stored shuffle and repeat modes, is redrawn and is handed to the audio
		 * service; a list that could not be loaded triggers an expansion from the resource arrays
		 * instead.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.talvalia.anna.tamer.hossny2018.Audio131288.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field changes: true when the bound service has no
				// list yet or holds a list that isSameAs the old one, so the service is only
				// switched to the new list when it was not busy with some other list.
				boolean isCurrent = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				// Modes are read before the swap because the newly loaded list's own modes are
				// overwritten with them below.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// The manager returns its result through a static slot; a null result leaves the
				// existing playlist and display untouched.
				Playlist newPlaylist = Audio131288_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);

					refreshTrackList();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					// Save the playlist (which is now the current playback list) for next load
					savePlaylist();

					// attachPlaylistToService can return before setting the list; when isCurrent
					// holds, the service is given the new list here in any case, starting from
					// index 0.
					if (isCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// Restarts the blink when the loaded list is the one the service has paused,
					// so the time text flashes as it does for a pause broadcast.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.talvalia.anna.tamer.hossny2018.Audio131288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list: rebuild it from the resource arrays through the manager's
				// expand action.
				expandPlaylist();
			}
			else if ("com.talvalia.anna.tamer.hossny2018.Audio131288.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The same swap as for a loaded list, but the list is not saved here, because
				// expandPlaylist already asks the manager to save after expanding. The spinner is
				// hidden whether or not a list came back.
				boolean isCurrent = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Audio131288_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);

					refreshTrackList();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					if (isCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshSpinner();
			}
			else if ("com.talvalia.anna.tamer.hossny2018.Audio131288.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.talvalia.anna.tamer.hossny2018.Audio131288.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status key differs in form from the action names and is read as a
				// PlaylistStatus constant name; valueOf throws on an unknown name.
				String status = intent.getStringExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus pls = PlaylistStatus.valueOf(status);
					switch (pls) {
						// Only a failed expansion is acted on, by hiding the spinner that
						// expandPlaylist showed; other statuses are ignored.
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}

	}

	/**
	 * A background pass over the playlist that brings the cache service's per-track records into
	 * line with the files on disk and with what the audio service is doing. It returns Boolean
	 * true when any record changed, so the list is redrawn on the UI thread. The activity field
	 * must be set before execute, because doInBackground dereferences it without a check.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio131288 activity;

		@Override
		protected final Object doInBackground(Object[] paramArray) {
			boolean changed;

			// With no playlist or no bound cache service there is nothing to compare, so the
			// result is false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				// With the audio service bound, the pass also corrects playing and streaming
				// states; without it, only the downloaded flags are checked.
				if (activity.audioService != null) {
					boolean playingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays a different list, playingCurrent is false. The
					// per-track state updates below are then skipped, and any PLAYING or STREAMING
					// record is stopped.
					AudioItem currentItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// isCancelled is tested on every step, so the cancel made in onStop ends the
					// pass early instead of finishing the whole list.
					for (int i = 0; i < count && !this.isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.itemAt(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameTrack(currentItem);

							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								// Clear the downloaded flag when the cached file is gone
								if (cacheItem.downloaded) {
									// A downloaded record counts as present only with caching
									// enabled and a non-empty uri whose cache file path exists.
									// With caching disabled every downloaded flag is therefore
									// cleared, because found is false for every track.
									boolean found = cacheEnabled && activity.audioCacheService != null && uri != null &&
											uri.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(uri)).exists();
									if (!found) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, tracks whose record is still QUEUED are
								// requested, skipping live sources and items that are not
								// downloadable. The call uses the same arguments as the context
								// menu's plain Download action, not Download and Play.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
										activity.audioCacheService.requestDownload(audioItem.uri, false, false);
									}
								}
								else {
									// A record left PLAYING or STREAMING is set to STOPPED unless
									// it is the service's current track on this same list. For
									// example, after the service moves from track 2 to track 3,
									// track 2's PLAYING record is reset here.
									if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
										if (!playingCurrent || !isCurrentItem) {
											activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}

							// Update current playing item state
							if (playingCurrent && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service, only the downloaded flag is checked, using the
					// same file test as above.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !this.isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.itemAt(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.hasItem(uri)
									&& activity.audioCacheService.getItem(uri).downloaded) {
								boolean found = cacheEnabled && activity.audioCacheService != null && uri != null &&
										uri.length() > 0 &&
										new File(activity.audioCacheService.getFilePath(uri)).exists();
								if (!found) {
									activity.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
						}
					}
				}
			}
			else {
				changed = false;
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!this.isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	private static boolean showSetupHints = true;
	/**
	 * Shared by all instances; isParentReachable delegates to it with the material style name.
	 */
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

	/**
	 * Last toolbar swatch color, used as the background of the music control strip.
	 */
	private int toolbarColor;
	/**
	 * Text last passed to setTrackTitle. It is tested by the state handlers to see whether a real
	 * title is showing, and it is saved in instance state and restored in onCreate.
	 */
	private String statusText;

	/**
	 * Set when cacheServiceConnection connects and cleared in onStop, so every use checks it for
	 * null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	/**
	 * Set in onServiceConnected and cleared in onDestroy. Binding is asynchronous, so callers
	 * check it for null before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * serviceBindRequested covers the gap between bindService and onServiceConnected, so onStart
	 * and playTrackAt do not bind twice, and onStop unbinds in either case.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	private View trackInfoView;
	/**
	 * True while the track info dialog is open; the dialog's OK and cancel listeners clear it, and
	 * it is saved across recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * Compared against a live item's uri by isDifferentFromLastHtml to decide whether a new
	 * metadata fetch is needed; saved and restored with the instance state.
	 */
	volatile String lastTrackInfoHtml;
	/**
	 * Field values shown by the info dialog in onPrepareDialog. applyTrackInfo fills them, and
	 * they are saved and restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog's text, captured on save and reapplied by a posted
	 * scroll in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * The running info fetch. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared when showTrackInfo runs.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Track whose info was requested. The progress dialog's onPrepareDialog starts a fetch for it,
	 * and showTrackInfo clears it; it is parcelled into the saved state so a fetch can resume
	 * after recreation.
	 */
	AudioItem pendingTrackInfoItem;

	private CacheSyncTask cacheSyncTask;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True when the track arrays need expansion by the playlist manager. It gates saving in onStop
	 * and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track is started once both the list and the service are ready (see
	 * onServiceConnected and refreshTrackList). onCreate clears it.
	 */
	private boolean needsPlaylistRefresh;

	/**
	 * Set when a configuration change retains the instance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * A ringtone-type request waiting on a permission: the REQUEST_WRITE_* type and the playlist
	 * index, both -1 when none. They carry the request across the permission dialog and the system
	 * settings screen.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestTrack = -1;
	/**
	 * These values are also passed to requestPermissions as request codes, so
	 * onRequestPermissionsResult can tell which kind of sound to set.
	 */
	private static final int REQUEST_WRITE_RINGTONE = 1;
	private static final int REQUEST_WRITE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen, kept apart from the 1 to 3 permission
	 * codes so onActivityResult can recognise it.
	 */
	private static final int REQUEST_WRITE_SYSTEM_SETTINGS = 50;

	/**
	 * Ids for the legacy showDialog API: onCreateDialog builds each one once, and onPrepareDialog
	 * fills it each time it is shown.
	 */
	static final int DIALOG_SHOW_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_DATA = 3;

	// Context menu groups
	private static final int SET_RINGTONE_MENU_GROUP = 1;
	private static final int NOTIFICATION_SOUND_MENU_GROUP = 2;
	private static final int ALARM_SOUND_MENU_GROUP = 3;
	private static final int SHARE_MENU_GROUP = 4;
	private static final int TRACK_INFO_MENU_GROUP = 6;
	/**
	 * onContextItemSelected dispatches on the group id and reads the playlist index from the item
	 * id, so every group id here must be distinct.
	 */
	private static final int DOWNLOAD_AND_PLAY_GROUP_ID = 11;
	private static final int DOWNLOAD_GROUP_ID = 12;
	private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
	private static final int PLAY_GROUP_ID = 14;
	private static final int RESUME_GROUP_ID = 15;
	private static final int PAUSE_GROUP_ID = 16;
	private static final int STOP_GROUP_ID = 17;
	private static final int RESET_TRACK_GROUP_ID = 18;
	private static final int DELETE_FILE_GROUP_ID = 19;

	/**
	 * Refresh action whose expanded action view serves as the spinner; null when the menu has no
	 * refresh item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can show
	 * the spinner once it does; saved across recreation.
	 */
	private boolean showRefreshProgress;
	/**
	 * Whether the menu keeps the refresh item; set for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * Resource id of the app name, resolved once in onCreate and used for share text fallbacks.
	 */
	int appNameId = -1;
	private Playlist playlist;
	private CacheServiceHolder cacheServiceHolder;

	// Views
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private PlayerType audioOutputType = PlayerType.STREAM;

	/**
	 * A single Toast is reused by showToast, so a new mode message updates the one already shown
	 * rather than queueing another.
	 */
	private Toast toast = null;

	/**
	 * ARGB defaults used until applyThemeColors reads the toolbar theme. Primary tints active
	 * controls; secondary tints inactive shuffle and repeat indicators.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/**
	 * BlinkTimer can make the current time text flash on and off
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Runs on each timer tick. It shows or hides the current time view from blinkVisible; with
		// no time view looked up yet, nothing changes.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// change the value after each update so the blink state changes
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Feature switches for the track context menu; onContextItemSelected checks them again before
	 * acting.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	/**
	 * Whether the toolbar share action is kept in the options menu.
	 */
	private boolean showShareMenu = true;

	// Blinking text
	private boolean blinkVisible = false;

	/**
	 * Created while the activity is constructed on the main thread, so Runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();

	// Last screen rotation
	private int screenRotation = -1;

	/**
	 * Connection for AudioService; the binder exposes the service through ServiceBinder's
	 * reference.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

			// Set before the updates below, which read the service through the field.
			serviceBound = true;

			updateSeekBar();

			// A service that is already paused is shown by blinking the time text, as a Paused
			// broadcast would.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Runs only once onCreate or the manager has produced a playlist. When the service
			// holds a different, non-empty list it is left alone and this screen keeps its own
			// list.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Use the playlist the service has when it holds the same tracks
					if (playlist.isSameAs(servicePlaylist)) {
						// After this assignment both sides share one list object, so later
						// setCurrentIndex calls here also move the service's list.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// Service has no playlist yet, give it ours without autoplay
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A refresh requested before the bind is carried out now by starting track 0.
				if (needsPlaylistRefresh) {
					playTrackAt(0);
					needsPlaylistRefresh = false;
				}
			}

			// The indicators are redrawn from the stored modes once the service is known.
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}

	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		// Switches the cache service to this screen's own cache file name before any record is
		// read.
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchCache("Audio131288_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Clears the flag and the holder; audioCacheService itself is cleared in onStop.
			cacheServiceBound = false;
			cacheServiceHolder = null;
		}

	};

	/**
	 * Starts the blink timer, which toggles the time text on each tick.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Also forces the time text visible, since the blink may have stopped on a hidden tick.
	 * Nothing happens until the time view has been looked up.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up again when onStop has cleared the reference, then zeroes it and the
	 * time text.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Adapter callback for a row tap. Negative positions are ignored, and any other position
	 * starts that track through playTrackAt.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds a row's context menu. Each entry's item id is the playlist position and its group id
	 * is the action, which onContextItemSelected reads back. Track info and the cache entries
	 * appear only for a real item; the ringtone entry also needs telephony, and the others depend
	 * only on their flags.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.itemAt(position);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(TRACK_INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
				addCacheMenuItems(contextMenu, position, audioItem, audioCacheService);
			}
			else {
				// A valid index whose item is null still offers the sound and share entries below,
				// under a generic title.
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (allowRingtone && hasTelephony()) {
				contextMenu.add(SET_RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (allowNotificationSound) {
				contextMenu.add(NOTIFICATION_SOUND_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarmSound) {
				contextMenu.add(ALARM_SOUND_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare) {
				contextMenu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * getActivityTitleForAnalytics
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio131288_activity_title);
	}

	/**
	 * getActivityTypeForAnalytics
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	/**
	 * getParentClassNamesArray
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	/**
	 * isParentReachable
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * Storage step of the ringtone flow. It records the request first. If storage write permission
	 * is held, it sets the sound at once; otherwise it asks for the permission, after an
	 * explanation dialog when the platform advises one, and onRequestPermissionsResult finishes
	 * using the recorded track.
	 */
	private void checkStoragePermissionAndSave(int requestType, int position) {
		pendingRequestType = requestType;
		pendingRequestTrack = position;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// One listener serves both buttons, told apart by which; the negative
						// button or any other value drops the pending request.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingRequestTrack = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The pending type is used as the request code, matching the
								// REQUEST_WRITE_* cases in onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Audio131288.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingRequestType);
								break;
							default:
								pendingRequestType = -1;
								pendingRequestTrack = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestTrack = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						requestType);
			}
		}
		else {
			// Permission already held: map the request code to a RingtoneManager type, then clear
			// the pending request because no permission callback will follow.
			switch (requestType) {
				case REQUEST_WRITE_RINGTONE:
					setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_NOTIFICATION_SOUND:
					setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_ALARM_SOUND:
					setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestType = -1;
			pendingRequestTrack = -1;
		}
	}

	/**
	 * Both buttons use clickListener, which has to switch on the button it receives; back or a
	 * touch outside goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Records the text in statusText even when the view is missing, so it is still saved. The view
	 * is looked up lazily because onStop and playTrackAt clear the cached reference.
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

	/**
	 * Shows pause only when playing and the service is on this screen's list; otherwise play is
	 * shown. For example, isPlaying true while another list plays still shows the play button
	 * here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isThisList = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isThisList) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isThisList) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looks up the current time view lazily, because the view can be absent until the music
	 * controls are inflated.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Looks up the total time view lazily, like setCurrentTimeText.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Starts track index. It moves the list's current index, gives the service this list with
	 * autoplay off, then starts the service with a play intent carrying the index. If the service
	 * is not yet bound, the same intent is used to bind so the connection callback follows.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is read from the adapter, so a missing adapter or item means nothing is sent to
		// the service.
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			playIntent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Dropping the cached view makes the next updateSeekBar call set the title from the
			// service.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	/**
	 * The test used throughout the screen: the service exists, a playlist exists, and the
	 * service's list isSameAs it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 (API 23) writing system settings needs no separate grant, so this is
	 * always true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
			Settings.System.canWrite(this);
	}

	/**
	 * Settings step of the ringtone flow, used when system settings cannot be written yet. After a
	 * confirm dialog it opens the system write-settings screen for this package, and the request
	 * waits in the pending fields until onActivityResult.
	 */
	private void requestWriteSettingsPermission(int requestType, int position) {
		// Causes callback to onActivityResult for our permission request
		pendingRequestType = requestType;
		pendingRequestTrack = position;

		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestType = -1;
						pendingRequestTrack = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri has to name this app's package so the settings screen
						// opens on this app's switch.
						intent.setData(Uri.parse("package:com.talvalia.anna.tamer.hossny2018"));
						startActivityForResult(intent, REQUEST_WRITE_SYSTEM_SETTINGS);
						break;
					default:
						pendingRequestType = -1;
						pendingRequestTrack = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SYSTEM_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRequestTrack != -1) {
					checkStoragePermissionAndSave(pendingRequestType, pendingRequestTrack);
				}
			}
			else {
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The item id is the playlist position set in onCreateTrackMenu; an id of -1 or an unknown
	 * group goes to the superclass. Ringtone, notification and alarm entries all follow the same
	 * two-step chain: write-settings access first, then storage permission.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		int index = item.getItemId();
		if (index != -1) {
			AudioItem audioItem;
			switch (item.getGroupId()) {
				case SET_RINGTONE_MENU_GROUP:
					if (allowRingtone) {
						if (canWriteSettings()) {
							checkStoragePermissionAndSave(REQUEST_WRITE_RINGTONE, index);
						}
						else {
							requestWriteSettingsPermission(REQUEST_WRITE_RINGTONE, index);
						}
					}
					break;
				case NOTIFICATION_SOUND_MENU_GROUP:
					if (allowNotificationSound) {
						if (canWriteSettings()) {
							checkStoragePermissionAndSave(REQUEST_WRITE_NOTIFICATION_SOUND, index);
						}
						else {
							requestWriteSettingsPermission(REQUEST_WRITE_NOTIFICATION_SOUND, index);
						}
					}
					break;
				case ALARM_SOUND_MENU_GROUP:
					if (allowAlarmSound) {
						if (canWriteSettings()) {
							checkStoragePermissionAndSave(REQUEST_WRITE_ALARM_SOUND, index);
						}
						else {
							requestWriteSettingsPermission(REQUEST_WRITE_ALARM_SOUND, index);
						}
					}
					break;
				case SHARE_MENU_GROUP:
					// Shares the track label as plain text, falling back to a listening-to line
					// with the app name when the label is empty; a missing list or item shows an
					// error toast instead.
					if (allowShare) {
						Intent shareIntent;
						if (playlist != null) {
							AudioItem shareItem = playlist.itemAt(index);
							if (shareItem != null) {
								String shareText = buildTrackLabel(shareItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								shareIntent = null;
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case TRACK_INFO_MENU_GROUP:
					// Stores the item and opens the progress dialog; that dialog's onPrepareDialog
					// starts the fetch for the stored item.
					if (playlist != null) {
						audioItem = playlist.itemAt(index);
						if (audioItem != null) {
							audioItem.source.isLive();
							pendingTrackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_DATA);
						}
					}
					break;

				case DOWNLOAD_AND_PLAY_GROUP_ID:
					// Live and non-downloadable items are skipped. A bound cache service is called
					// directly; otherwise the request goes to AudioCacheService as a DOWNLOAD
					// intent carrying the uri and the autoplay flag.
					if (playlist != null) {
						audioItem = playlist.itemAt(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.requestDownload(audioItem.uri, false, true);
							}
							else {
								Intent intent = new Intent("com.talvalia.anna.tamer.hossny2018.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case DOWNLOAD_GROUP_ID:
					// Same as Download and Play with autoplay off; the inner break skips the
					// intent once the bound service has taken the request.
					if (playlist != null) {
						audioItem = playlist.itemAt(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.requestDownload(audioItem.uri, false, false);
								break;
							}
							Intent intent = new Intent("com.talvalia.anna.tamer.hossny2018.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;

				case CANCEL_DOWNLOAD_GROUP_ID:
					// Cancelling needs the bound cache service; without it the selection does
					// nothing.
					if (playlist != null && audioCacheService != null) {
						audioItem = playlist.itemAt(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case PLAY_GROUP_ID:
					// Play and Resume both restart the row through playTrackAt, which sends the
					// track index to the service.
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case RESUME_GROUP_ID:
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case PAUSE_GROUP_ID:
					// Pause and Stop act only on the track the service is playing from this list;
					// for any other row nothing is sent.
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case STOP_GROUP_ID:
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				case RESET_TRACK_GROUP_ID:
					// Reset the track to its beginning
					if (audioService != null && playlist != null) {
						boolean changed;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.urlAt(index), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.urlAt(index), 0);
							changed = true;
						}
						else {
							changed = false;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case DELETE_FILE_GROUP_ID:
					// Delete cached media file
					if (playlist != null) {
						audioItem = playlist.itemAt(index);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
								break;
							}
							Intent intent = new Intent("com.talvalia.anna.tamer.hossny2018.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
					break;

				default:
					// Unknown groups return the superclass result directly, so handled is not set
					// for them.
					return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Builds the share text: the title with artist, album and year in parentheses, then the uri
	 * when the item hasUrl; with no title, the bare uri; otherwise empty. Example: title "T",
	 * artist "R", no album, year "Y" gives "T (R, Y)", then the uri, wrapped in the listening_to
	 * string.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String trackLabel = "";
		if (audioItem != null) {
			trackLabel = audioItem.title;
			if (trackLabel != null && trackLabel.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Only the parts present are joined with ", ", so the parentheses never hold an
				// empty or leading comma.
				if (hasArtist || hasAlbum || hasYear) {
					trackLabel += " (";
					if (hasArtist) {
						trackLabel += artist;
						if (hasAlbum) {
							trackLabel += ", " + album;
						}
						if (hasYear) {
							trackLabel += ", " + year;
						}
					}
					else if (hasAlbum) {
						trackLabel += album;
						if (hasYear) {
							trackLabel += ", " + year;
						}
					}
					else if (hasYear) {
						trackLabel += year;
					}
					trackLabel += ")";
				}
				// The uri is appended only on the titled path; the untitled path below already
				// uses the uri as the whole label.
				if (audioItem.hasUrl()) {
					if (trackLabel.length() > 0) { trackLabel += " "; }
					trackLabel += audioItem.uri;
				}
			}
			else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					trackLabel = audioItem.uri;
				}
				else {
					trackLabel = "";
				}
			}
		}
		// An empty label stays empty so callers can supply their own fallback text.
		return (trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : "");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport and mode buttons. Play hands the service this list and starts from the list's
	 * current index. Previous and next go to the service only when it is on this list; otherwise
	 * they only move this list's current index and redraw.
	 */
	@Override
	public void onClick(View clickedView) {
		if (clickedView != null) {
			int id = clickedView.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// With no playlist the service is given null and the index sent is 0.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					playIntent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.TRACK_INDEX",
							playlist != null ? playlist.currentIndex() : 0);
					playIntent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null,
							this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between its two modes, storing the choice and showing a toast.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Inflates the music controls, wires the buttons, sets up the list, and restores saved dialog
	 * and title state. It then starts a playlist load for expandable lists or builds the list
	 * straight from the resource arrays. If the manager is already loading or expanding, it only
	 * restores flags and the spinner, and the result arrives later by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio131288_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(ViewStub.NO_ID);

			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleModeButton != null) {
			shuffleModeButton.setOnClickListener(this);
		}
		ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatModeButton != null) {
			repeatModeButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameResId(this);
		}

		// True when track info was shown or being fetched before the restart
		boolean trackInfoPending;

		if (savedInstanceState != null) {
			// The keys read here must match those written in onSaveInstanceState.
			boolean wasShowing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// An info fetch or an open info dialog before the restart both count as pending.
			trackInfoPending = pendingTrackInfoItem != null || wasShowing;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Restore the action bar state
			showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}
		needsPlaylistRefresh = false;

		if (!Audio131288_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio131288_track_types, R.array.Audio131288_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// The load is given a one-day max age, or 0 when track info was showing or being
				// fetched before the restart.
				startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				Playlist.Builder builder = new Playlist.Builder(this);
				// This tag is also used by expandPlaylist, so both paths describe the same
				// playlist.
				builder.tag = "Audio131288/playlist_590947_605300_131288";
				Playlist.Builder resourceBuilder = builder.withTracks(this, R.array.Audio131288_track_files, R.array.Audio131288_track_titles, R.array.Audio131288_track_descriptions, R.array.Audio131288_track_types);
				resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClass = getClass().getName();
				playlist = resourceBuilder.build();

				refreshTrackList();
			}
		}
		else {
			// Flags are derived only on a fresh start; after recreation they were restored from
			// the bundle above.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio131288_track_types, R.array.Audio131288_track_files);
			}

			if (Audio131288_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// While this screen is shown, the hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to read the colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * A setColor of -1 means the primary color is read from the toolbar theme; any other value is
	 * used as primary. Since -1 is also opaque white (0xFFFFFFFF), a white argument also falls
	 * back to the theme. Secondary is the theme's inactive color derived from primary, or primary
	 * itself when no toolbar theme resolves.
	 */
	private void applyThemeColors(int setColor) {
		if (setColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			primaryColor = setColor;
		}
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}
		ImageView playIconImageView = (ImageView) findViewById(R.id.play);
		if (playIconImageView != null) {
			playIconImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIconImageView = (ImageView) findViewById(R.id.pause);
		if (pauseIconImageView != null) {
			pauseIconImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(primaryColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(primaryColor);
		}
		ImageView prevIconImageView = (ImageView) findViewById(R.id.prev);
		if (prevIconImageView != null) {
			prevIconImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIconImageView = (ImageView) findViewById(R.id.next);
		if (nextIconImageView != null) {
			nextIconImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIconView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIconView != null) {
			shuffleIconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIconView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIconView != null) {
			repeatIconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(primaryColor);
		}
	}

	/**
	 * A toolbarColor of -1 leaves the control strip's background unchanged; the body text color is
	 * always passed on to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int bodyTextColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(bodyTextColor);
	}

	/**
	 * Builds each dialog once; onPrepareDialog fills in its content every time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_SHOW_TRACK_INFO:
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// the dialog's fields.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case DIALOG_GETTING_TRACK_DATA:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the wait stops the fetch and removes the dialog, so a later request
				// builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_DATA);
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
	 * The share item is kept as an always-shown action or removed. The refresh item is kept only
	 * when needRefreshAction is set, and a spinner requested before the menu existed is shown now
	 * that refreshMenuItem is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (showRefreshProgress) {
				showRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * onDestroy
	 */
	@Override
	protected void onDestroy() {
		// Stops any running info fetch and drops the service reference after the superclass
		// teardown.
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Share prefers the service's current title and uri, falls back to this list's current item,
	 * and finally to the app name. Mode entries return false so the superclass also sees them, and
	 * repeat entries need a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {

			case R.id.share: {
				String trackInfo = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						trackInfo = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUrl()) {
						if (trackInfo.length() > 0) { trackInfo += " "; }
						trackInfo += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.currentIndex() != -1) {
					trackInfo = buildTrackLabel(playlist.getCurrentItem());
				}
				if (trackInfo.length() == 0) {
					trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
				startActivity(shareIntent);
				handled = true;
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				handled = true;
				break;

			case R.id.refresh:
				// Saves the list position first, then rebuilds the playlist through the manager,
				// which shows the spinner.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * onPause
	 */
	@Override
	protected void onPause() {
		// Saves the list position and playback state each time the screen leaves the foreground.
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, fills each field and hides its heading, rule and text when the value is
	 * empty. For the progress dialog, starts the fetch that fits the item: stream metadata for
	 * live sources, asset info for packaged files, file info otherwise, each given an
	 * Audio131288Closure callback built with this activity and the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_SHOW_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {

				TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (t != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						t.setText(trackInfoTitle);
					}
					else {
						// An empty title still shows a fixed no-title line, unlike the other
						// fields, which are hidden.
						t.setText(getString(R.string.track_has_no_title));
					}
				}

				View v = trackInfoView.findViewById(R.id.artist_heading);
				View vl = trackInfoView.findViewById(R.id.artist_line);
				t = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (v != null) { v.setVisibility(View.VISIBLE); }
					if (vl != null) { vl.setVisibility(View.VISIBLE); }
					if (t != null) {
						t.setText(trackInfoArtist);
						t.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (v != null) { v.setVisibility(View.GONE); }
					if (vl != null) { vl.setVisibility(View.GONE); }
					if (t != null) { t.setVisibility(View.GONE); }
				}

				v = trackInfoView.findViewById(R.id.album_heading);
				vl = trackInfoView.findViewById(R.id.album_line);
				t = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (v != null) { v.setVisibility(View.VISIBLE); }
					if (vl != null) { vl.setVisibility(View.VISIBLE); }
					if (t != null) {
						t.setText(trackInfoAlbum);
						t.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (v != null) { v.setVisibility(View.GONE); }
					if (vl != null) { vl.setVisibility(View.GONE); }
					if (t != null) { t.setVisibility(View.GONE); }
				}

				v = trackInfoView.findViewById(R.id.year_heading);
				vl = trackInfoView.findViewById(R.id.year_line);
				t = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (v != null) { v.setVisibility(View.VISIBLE); }
					if (vl != null) { vl.setVisibility(View.VISIBLE); }
					if (t != null) {
						t.setText(trackInfoYear);
						t.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (v != null) { v.setVisibility(View.GONE); }
					if (vl != null) { vl.setVisibility(View.GONE); }
					if (t != null) { t.setVisibility(View.GONE); }
				}

				v = trackInfoView.findViewById(R.id.shoutcast_heading);
				vl = trackInfoView.findViewById(R.id.shoutcast_line);
				t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (v != null) { v.setVisibility(View.VISIBLE); }
					if (vl != null) { vl.setVisibility(View.VISIBLE); }
					if (t != null) {
						t.setText(trackInfoShoutcast);
						t.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (v != null) { v.setVisibility(View.GONE); }
					if (vl != null) { vl.setVisibility(View.GONE); }
					if (t != null) { t.setVisibility(View.GONE); }
				}

				v = trackInfoView.findViewById(R.id.description_heading);
				vl = trackInfoView.findViewById(R.id.description_line);
				t = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (v != null) { v.setVisibility(View.VISIBLE); }
					if (vl != null) { vl.setVisibility(View.VISIBLE); }
					if (t != null) {
						t.setText(trackInfoDescription);
						t.setVisibility(View.VISIBLE);
						// Restore the previous scroll position of the info text
						final ScrollView scrollview = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
						if (scrollview != null) {
							// Posted so the scroll is applied after the new text has been laid
							// out.
							scrollview.post(new Runnable() {
								@Override
								public final void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (v != null) { v.setVisibility(View.GONE); }
					if (vl != null) { vl.setVisibility(View.GONE); }
					if (t != null) { t.setVisibility(View.GONE); }
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_DATA) {
			AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.source.isLive()) {
					// Stream metadata is fetched only when the uri differs from lastTrackInfoHtml;
					// otherwise the dialog is shown with an empty status.
					if (isDifferentFromLastHtml(item.uri)) {
						pendingTrackInfoItem = item;
						Audio131288Closure16 callback = new Audio131288Closure16(this, item);
						MetadataTask metadataTask = new MetadataTask(callback);
						trackInfoTask = metadataTask;
						metadataTask.execute(item.uri);
					}
					else {
						showTrackInfo(item, StreamStatus.empty());
					}
				}
				else {
					pendingTrackInfoItem = item;
					Audio131288Closure17 callback = new Audio131288Closure17(this, item);
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String fileHref = item.uri;
							// The asset path is the playlist folder, a slash and the uri. With no
							// playlist the folder is "Audio131288", and a null or empty folder
							// leaves the uri alone.
							String folder = (playlist != null ? playlist.folder : "Audio131288");
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileHref : fileHref;
							assetTask.execute(getAssets().openFd(assetPath));
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio131288Closure18(this, item));
							}
						}
					}
					else {
						FileInfoTask fileInfoTask = new FileInfoTask(callback);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(item.uri);
					}
				}
			}
			else if (handler != null) {
				handler.post(new Audio131288Closure19(this));
			}
		}
	}

	/**
	 * Checks the shuffle and repeat sub-menu entries that match the stored modes; an unexpected
	 * repeat mode checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;

		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int subItemId;
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					subItemId = R.id.shuffle_mode_off;
				}
				else {
					subItemId = R.id.shuffle_mode_on;
				}
				MenuItem subMenuItem = subMenu.findItem(subItemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int subItemId;
				switch (getRepeatMode()) {
					case OFF:
						subItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						subItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subItemId = R.id.repeat_mode_all;
						break;
					default:
						subItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem subMenuItem = subMenu.findItem(subItemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes are the REQUEST_WRITE_* values. A grant sets that kind of sound for the parked
	 * track. The pending request is cleared whatever the outcome, including for codes passed to
	 * the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_WRITE_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_WRITE_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}

	/**
	 * On return to a stopped screen with an expandable list, acts on the manager's stored status:
	 * EXPANDED runs the expansion again, and SAVED reloads the saved file with a one-day max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Audio131288_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that a configuration change is keeping this instance's state.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back. The info dialog's scroll offset is captured only while
	 * the dialog is showing, and the pending item only when one exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastTrackInfoHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save action bar state
		outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds the audio and cache services, and registers the three
	 * receivers. Each receiver is guarded by a null check and the audio bind by its flags, so they
	 * are set up once per start; onStop undoes all of it.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Check audio output type
		audioOutputType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			// BIND_AUTO_CREATE creates the service if needed, and onServiceConnected follows
			// asynchronously, after which the list and controls are reconciled.
			Intent startIntent = new Intent("com.talvalia.anna.tamer.hossny2018.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.PLAYER_TYPE", 0);

			bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

		// Audio service receiver
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.talvalia.anna.tamer.hossny2018.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.talvalia.anna.tamer.hossny2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.talvalia.anna.tamer.hossny2018.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.talvalia.anna.tamer.hossny2018.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.talvalia.anna.tamer.hossny2018.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// Registered with a permission, so only senders that hold it can deliver these
				// playback broadcasts.
				registerReceiver(audioServiceReceiver, intentFilter, "com.talvalia.anna.tamer.hossny2018.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
			}
		}

		// Ringtone receiver
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Playlist manager receiver
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.talvalia.anna.tamer.hossny2018.Audio131288.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.talvalia.anna.tamer.hossny2018.Audio131288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.talvalia.anna.tamer.hossny2018.Audio131288.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.talvalia.anna.tamer.hossny2018.Audio131288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.talvalia.anna.tamer.hossny2018.Audio131288.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Before the service connects, this disables the seek bar; onServiceConnected calls it
		// again.
		updateSeekBar();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache pass, stops the blink, unbinds, unregisters and drops view references, reversing
	 * onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio131288_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		blinkTimer.stop();
		// Unbinding when only a request was made also covers a bind that has not connected yet.
		if (serviceBound || serviceBindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		unbindService(cacheServiceConnection);
		audioCacheService = null;

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// UI
		trackTitleView = null;
		// Cleared so the views are looked up again after the next start.
		seekBar = null;

		// The spinner is collapsed, so an expansion still running when the screen returns shows no
		// spinner until onCreate shows it again.
		hideRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * refreshTrackList
	 */
	private void refreshTrackList() {
		// Creates the adapter on first use, passing this activity as context and as both
		// listeners; later calls only point the adapter at the current playlist. It then scrolls
		// to the row saved by savePlaybackState.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio131288));
			}
			else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}

			// Restore playlist position
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				int listIndex = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Because && binds tighter than ||, a stopped service starts track 0 whatever list it
			// holds, while a paused one does so only when it holds another list.
			if (needsPlaylistRefresh && playlist != null && audioService != null) {
				boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
					playTrackAt(0);
				}
				needsPlaylistRefresh = false;
			}
		}
	}

	/**
	 * @return the current repeat mode, to be used when building a {@link Playlist} object.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Reads the stored mode from the shared preferences file; the default name OFF means a
		// missing key gives OFF. The playlist and service fallbacks below apply only if no
		// preferences object comes back, and valueOf throws on an unknown stored name.
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences settings = getSharedPreferences("com.talvalia.anna.tamer.hossny2018.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		// If prefs not found, use values saved in the playlist/service
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * @return the current playlist mode, to be used when building a {@link Playlist} object.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		// Works like getRepeatMode with the PLAYLIST_MODE key; a missing key gives SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences settings = getSharedPreferences("com.talvalia.anna.tamer.hossny2018.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		// If prefs not found, use values saved in the playlist/service
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row (0 when none), plus the list's player state and current
	 * index, in this activity's private preferences. commit writes synchronously, and
	 * refreshTrackList reads listIndex back.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// Save the position of the list
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) { listIndex = 0; }

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Puts a playlist with this screen's tag and modes, built without withTracks, into the
	 * manager's slot, then asks the manager to expand the resource arrays into the JSON file and
	 * save it. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent expansionIntent = new Intent("com.talvalia.anna.tamer.hossny2018.Audio131288.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio131288_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.tag = "Audio131288/playlist_590947_605300_131288";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		Audio131288_PlaylistManager.setCurrentPlaylist(builder.build());

		expansionIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio131288_track_files);
		expansionIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio131288_track_titles);
		expansionIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio131288_track_descriptions);
		expansionIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio131288_track_types);
		expansionIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME",
				"Audio131288_playlist.json");
		expansionIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expansionIntent);

		showRefreshSpinner();
	}

	/**
	 * Applies the mode to the service and the playlist, redraws the indicator, stores it under
	 * REPEAT_MODE, and shows the message if one is given; the options menu passes null for no
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences settings = getSharedPreferences("com.talvalia.anna.tamer.hossny2018.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * Unlike repeat mode, shuffle changes the list's order at once. The mode is also stored under
	 * PLAYLIST_MODE so newly built playlists pick it up.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastString) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			// Immediately shuffle the active playlist
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			// Shuffle the service playlist unless it has the same content as ours
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.matchesSource(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences settings = getSharedPreferences("com.talvalia.anna.tamer.hossny2018.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * Shuffle on is tinted primary; sequential and any other mode use the plain icon tinted
	 * secondary.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS uses the plain icon in primary, and
	 * OFF uses it in secondary.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Gives the service the new playlist, keeping the current track when the
	 * service was playing a matching list.
	 */
	private void attachPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				// When the service's list differs from the screen's list, the new list is attached
				// only if it isSameAs the service's list. The current index then carries over: the
				// old index is used if it still points at the playing item; otherwise the item is
				// looked up in the new list by item, then by uri.
				if (!oldPlaylist.isEqualTo(playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = oldPlaylist.currentIndex();
					if (index == -1 || !AudioItem.isSameTrack(oldPlaylist.itemAt(index), audioService.getCurrentItem())) {
						// Get new index from current playing item
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								// try using URI
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// A lookup that found nothing (-1) leaves the new list's current index as it
					// was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state so the list reflects whether it is playing.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * setRingtoneOrSound
	 */
	private void setRingtoneOrSound(int index, int type) {
		// Final step of the ringtone flow. It requires mounted external storage, a valid index, a
		// non-live item, and telephony for a ringtone; it then hands the item, folder and type to
		// SetRingtoneService, whose results are broadcast to SetRingtoneReceiver.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.itemAt(index);
				}
				if (audioItem != null) {
					// Cannot set ringtones from live streams
					if (audioItem.source.isLive()) {
						String toastStr = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
						Toast.makeText(this, toastStr, Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringtoneIntent.putExtra("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String toastStr = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
			Toast.makeText(this, toastStr, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Null or empty text shows nothing; otherwise the shared toast is created once and its text
	 * replaced.
	 */
	private void showToast(String toastString) {
		if (toastString != null && toastString.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastString);
				toast.show();
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to labels; any other type throws, and callers only pass
	 * those three.
	 */
	private String getTypeLabel(int type) {
		String typeLabel;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeLabel = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeLabel = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeLabel = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeLabel;
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager to load the saved JSON file, passing the max age through its extra;
	 * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts.
	 */
	private void startPlaylistLoad(long playlistMaxAgeMilliseconds) {
		Intent loadIntent = new Intent("com.talvalia.anna.tamer.hossny2018.Audio131288.PlaylistManager.action.LOAD", null,
				this, Audio131288_PlaylistManager.class);
		loadIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME", "Audio131288_playlist.json");
		loadIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistMaxAgeMilliseconds);
		startService(loadIntent);
	}

	/**
	 * The intent carries only the file name, so the current list is placed in the manager's static
	 * slot before the save starts.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.talvalia.anna.tamer.hossny2018.Audio131288.PlaylistManager.action.SAVE", null,
				this, Audio131288_PlaylistManager.class);
		saveIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME", "Audio131288_playlist.json");
		Audio131288_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * With stream status, the title gets the stream title after a blank line, and the shoutcast
	 * block lists online state (status non-zero), listeners, peak, maximum and bitrate. Otherwise
	 * only the item title is used. Artist, album and year are always blank, and the description
	 * comes from the item.
	 */
	private void applyTrackInfo(AudioItem listItem, StreamStatus info) {
		if (info != null && info != StreamStatus.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (info.getStreamTitle().length() > 0) {
				trackInfoTitle = listItem.title + lineSeparator + lineSeparator + info.getStreamTitle();
			}
			else {
				trackInfoTitle = listItem.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(info.status != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
		}
		else {
			trackInfoTitle = listItem.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = listItem.description;
	}

	/**
	 * Clears the task fields at once and posts the dialog swap to the UI-thread handler, so it can
	 * be called from any thread.
	 */
	void showTrackInfo(final AudioItem listItem, final StreamStatus info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_DATA);
					applyTrackInfo(listItem, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isDifferentFromLastHtml(listItem.uri);
				}
			});
		}
	}

	/**
	 * Returns whether the device has a phone radio (or the phone type cannot be read).
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True for a non-null value that differs from lastTrackInfoHtml; null always gives false.
	 */
	private boolean isDifferentFromLastHtml(String trackInfoHtml) {
		return trackInfoHtml != null && !trackInfoHtml.equals(lastTrackInfoHtml);
	}

	/**
	 * Expands the refresh item's action view when the menu item exists.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			showRefreshProgress = false;
		}
		else {
			// Show it once the menu item exists
			showRefreshProgress = true;
		}
	}

	/**
	 * Clears any deferred request too, so a later menu build does not show a spinner.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		showRefreshProgress = false;
	}

	/**
	 * updateSeekBar
	 */
	private void updateSeekBar() {
		// Always looks the seek bar up again. The bar is enabled only while the service is on this
		// list. With a track loaded it sets max to the duration, then the position and both times
		// (-1 shows 0:00), and starts the one-second progress loop when playing. The change
		// listener is replaced on each call.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}

					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// Total time
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Dragging seeks the service only while it is on this list, but always
						// updates the time text to match the thumb.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								// Only send actual seek to service while playing the current playlist
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// Brings the play and pause buttons in line with the service once the bar is set
				// up.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service is playing and stops once playback stops. A
	 * -1 position is still written as progress, which SeekBar clamps to its minimum of 0.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}

	};

}

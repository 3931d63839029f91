/*
 * Screen that lists an audio playlist and drives a bound playback service so the user can play,
 * pause, seek, step, shuffle and repeat. It also offers per-track actions: setting a track as a
 * ringtone, notification or alarm sound, sharing, caching downloads and showing track details.
 * onCreate either builds the list directly from resource arrays or, when those arrays contain
 * expandable entries, asks a separate playlist-manager service to load or expand it. Later
 * broadcasts from that service swap in the new playlist and refresh the RecyclerView. onStart
 * binds the playback and cache services and registers three receivers, and onStop unbinds and
 * unregisters them, so any code touching audioService or cacheService has to cope with null.
 * Shuffle and repeat modes are kept in a shared preferences file and pushed into both the local
 * playlist and the service's playlist whenever they change.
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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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

import com.talvalia.anna.tamer.hossny2018.AudioService.PlaybackState;
import com.talvalia.anna.tamer.hossny2018.Playlist.AdvanceMode;
import com.talvalia.anna.tamer.hossny2018.Playlist.RepeatMode;
import com.talvalia.anna.tamer.hossny2018.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio131261 extends AndromoActivity
		implements
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.TrackMenuListener,
			View.OnClickListener {
	/**
	 * Resource id of the app name, looked up once in onCreate while still -1, and used as the
	 * fallback label in share text.
	 */
	int appNameId = -1;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and list position remembered while
	 * permission dialogs or the system settings screen are open; -1 in either field means nothing
	 * is pending, and every outcome resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestTrack = -1;

	/**
	 * Preference key holding the first fully visible row; savePlaybackState writes it and
	 * refreshPlaylistView scrolls back to it.
	 */
	protected static final String LISTINDEX = "listIndex";

	// Audio playback support
	private Playlist playlist;
	/**
	 * Service instance taken from the binder in onServiceConnected and cleared in onDestroy; it is
	 * null until the first connection completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set when the cache service connects and nulled in onStop, so cache actions fall back to
	 * sending intents while it is unbound.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Track-info values filled by showTrackInfo and restored from the saved Bundle;
	 * onPrepareDialog copies them into dialog 2, hiding any section whose value is empty.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched for progress dialog 3; if it survives in saved state,
	 * onCreate treats the lookup as still pending.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoLoaderTask;
	/**
	 * Compared by isNewHtml with a live item's uri; on a match onPrepareDialog skips the metadata
	 * fetch and shows an empty stream status. Declared volatile, so a write from another thread is
	 * visible to the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track-type and track-file arrays describe a playlist the manager must expand;
	 * it gates the load and expand requests in onCreate and onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or playlist view refresh starts track 0 and then
	 * clears the flag; onCreate resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh spinner should appear once refreshMenuItem exists.
	 * showRefreshProgress sets it when the menu is not built yet, and onCreateOptionsMenu consumes
	 * it.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item; it is saved and
	 * restored with instance state.
	 */
	private boolean needRefresh;
	/**
	 * True while dialog 2 is visible; its OK button and its cancel listener clear it, and
	 * showTrackInfo sets it.
	 */
	boolean showingTrackInfo;
	private CacheServiceHolder pendingCache;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;
	private Toast toast = null;
	/**
	 * Both colors start at the same value and are recomputed from the toolbar theme by
	 * applyThemeColors; the shuffle and repeat indicators use activeColor when on and
	 * inactiveColor when off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * Last text passed to setTrackTitle; it is saved and restored, and compared with the no_track
	 * string to decide whether a stop should blank the title.
	 */
	private String statusText;
	/**
	 * serviceStarting is set as soon as bindService is called, before the connection arrives;
	 * together the two flags make onStart skip a second bind and make onStop unbind exactly once.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean cacheBound;
	/**
	 * These flags gate both the context-menu entries that onCreateTrackMenu adds and the handling
	 * in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Flipped on every BlinkTimer tick to alternate the elapsed-time label between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Cancelled and cleared in onStop so no cleanup pass outlives the bound cache service.
	 */
	private CacheCleanupTask cacheTask;
	/**
	 * Created during field initialisation, so it posts to the thread that constructs the activity;
	 * showTrackInfo and onPrepareDialog use it to run dialog work there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Captured from the default display in onCreate.
	 */
	private int displayRotation = -1;
	private int toolbarColor;
	static private boolean enabled = true;
	/**
	 * Static helper shared by all instances and queried by isParentReachable.
	 */
	static private ParentReachability helper = new ParentReachability();

	// Keeps the service's playlist in step with the list shown here.
	private ServiceConnection playlistServiceConnection = new ServiceConnection() {
		// Casts the binder to ServiceBinder and reads the service from its serviceRef. It then
		// refreshes the seek bar, resumes the time blink if playback is paused, and reconciles the
		// service's playlist with the one shown here before updating the shuffle and repeat
		// indicators.
		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshSeekBar();
			// A paused service is shown by blinking the elapsed time, the same signal the Paused
			// broadcast starts.
			if (audioService.getPlaybackState() == PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// If the service doesn't have a playlist, give it ours.
					audioService.setPlaylist(playlist);
					// startIndex 0 and autoplay false mean handing over the list does not start
					// playback by itself.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// Adopt the service's copy of the same playlist without starting playback.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					// The adapter is pointed at the service's copy so row highlights follow the
					// service's current index.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
					}
				}
				// A refresh requested before the service was bound is honoured here by starting
				// the first track.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// Both indicators read the stored preference, not the playlist, so they match what the
			// menus show.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only clears the bound flag; audioService keeps its reference until onDestroy, so
		// isPlayingCurrentPlaylist can still see it.
		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to the download cache service; on connect it selects this screen's own cache
	 * file, and on disconnect it drops the bound flag and pendingCache.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.switchCache( "Audio131261_cache.dat" );
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			pendingCache = null;
		}
	};

	/**
	 * Each tick toggles the elapsed-time label. The timer starts when playback pauses and stops on
	 * Preparing, Playing or Stopped, where the label is forced back to visible so it never stays
	 * hidden.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reads the service position into the seek bar and time label, then re-posts itself on the
	 * seek bar every 1000 ms only while the service reports playing, so pausing or stopping ends
	 * the loop without an explicit cancel.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getPosition();

					// A position of -1 means the service has no position to report, so the label
					// shows 0:00 instead of a formatted value.
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(seekPos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds an empty template playlist with this screen's tag, current modes and owner class, and
	 * stores it as the manager's current playlist. It then sends an EXPAND request naming the four
	 * resource arrays and the JSON file, asking for a save afterwards. The result arrives later as
	 * a PLAYLIST_EXPANDED or ERROR broadcast in PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		// Create an intent for the PlaylistManager service to maintain the playlist and
		// expand any remote files.
		Intent svcIntent = new Intent(
				"com.talvalia.anna.tamer.hossny2018.Audio131261.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio131261_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		// Same tag string as the resource-built playlist in onCreate.
		builder.tag = "Audio131261/playlist_590947_605300_131261";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		// Stored before the intent is sent; the receiver later reads the expanded list back
		// through getCurrentPlaylist.
		Audio131261_PlaylistManager.setCurrentPlaylist(builder.build());
		svcIntent
				.putExtra(
						"com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILES_RES_ID",
						com.talvalia.anna.tamer.hossny2018.R.array.Audio131261_track_files);
		svcIntent
				.putExtra(
						"com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.TITLES_RES_ID",
						com.talvalia.anna.tamer.hossny2018.R.array.Audio131261_track_titles);
		svcIntent
				.putExtra(
						"com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						com.talvalia.anna.tamer.hossny2018.R.array.Audio131261_track_descriptions);
		svcIntent
				.putExtra(
						"com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						com.talvalia.anna.tamer.hossny2018.R.array.Audio131261_track_types);
		svcIntent
				.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME", "Audio131261_playlist.json");
		svcIntent
				.putExtra(
						"com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// The spinner shown by showRefreshProgress stays until hideRefreshProgress runs on
		// PLAYLIST_EXPANDED, on ERROR_EXPANDING, or in onStop.
		startService(svcIntent);
		showRefreshProgress();
	}

	/**
	 * Formats a track as title plus an optional parenthesised list of album, artist and year,
	 * skipping empty parts, then appends the uri when the item has a URL. With no title, the uri
	 * alone is used. For example, title "Song", album empty, artist "Band", year "1999" gives
	 * "Song (Band, 1999)". The text is wrapped in the listening_to string, or an empty string is
	 * returned when nothing is available.
	 */
	private String buildNowPlayingText(AudioItem current) {
		String nowPlayingText = "";

		if (current != null) {
			String title = current.title;

			if (title != null && title.length() > 0) {
				String album = current.album;
				String artist = current.artist;
				String year = current.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				nowPlayingText += title;

				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText += " (";

					if (hasAlbum) {
						nowPlayingText += album;

						if (hasArtist) {
							nowPlayingText += ", " + artist;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasArtist) {
						nowPlayingText += artist;

						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else {
						if (hasYear) {
							nowPlayingText += year;
						}
					}
					nowPlayingText += ")";
				}
				// Append the URI when the item asks for it.
				if (current.hasUrl()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += current.uri;
				}
			} else {
				// An item without a title falls back to its uri; if that is empty too, the result
				// stays empty.
				String uri = current.uri;

				if (uri != null && uri.length() > 0) {
					nowPlayingText = current.uri;
				}
			}
		}
		// An empty result lets callers substitute the app name as the share text.
		return (nowPlayingText.length() > 0 ? getString(com.talvalia.anna.tamer.hossny2018.R.string.listening_to, nowPlayingText) : "");
	}

	/**
	 * A themeColor of -1 means "derive the active color from the toolbar_theme attribute"; any
	 * other value is used as is. The inactive color starts equal to the active one and is replaced
	 * by the theme's inactive variant when the attribute resolves. The result tints the transport
	 * buttons and time labels.
	 */
	private void applyThemeColors(final int themeColor) {
		if (themeColor == -1) {
			int resId;
			if ((resId = ThemeUtils.resolveResourceId(this,
					com.talvalia.anna.tamer.hossny2018.R.attr.toolbar_theme)) != 0) {
				activeColor = ThemeUtils.getActiveColor( ThemeUtils
						.getThemedContext(this, resId));
			}
		} else {
			activeColor = themeColor;
		}
		// If toolbar_theme does not resolve, the inactive color stays identical to the active one,
		// so the indicators look the same on and off.
		inactiveColor = activeColor;

		int resId;
		if ((resId = ThemeUtils.resolveResourceId(this,
				com.talvalia.anna.tamer.hossny2018.R.attr.toolbar_theme)) != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(
					this, resId), activeColor);
		}

		// Each view is looked up by id and skipped when absent, because the music controls come
		// from a ViewStub that may not have been inflated.
		ImageView imgView = (ImageView) findViewById(com.talvalia.anna.tamer.hossny2018.R.id.play);
		if (imgView != null) {
			imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView) findViewById(com.talvalia.anna.tamer.hossny2018.R.id.pause);
		if (imgView != null) {
			imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView txtView = (TextView) findViewById(com.talvalia.anna.tamer.hossny2018.R.id.track_title);
		if (txtView != null) {
			txtView.setTextColor(activeColor);
		}
		txtView = (TextView) findViewById(com.talvalia.anna.tamer.hossny2018.R.id.time_current);
		if (txtView != null) {
			txtView.setTextColor(activeColor);
		}
		imgView = (ImageView) findViewById(com.talvalia.anna.tamer.hossny2018.R.id.prev);
		if (imgView != null) {
			imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView) findViewById(com.talvalia.anna.tamer.hossny2018.R.id.next);
		if (imgView != null) {
			imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat indicators start with the inactive color; updateShuffleIndicator and
		// updateRepeatIndicator switch them to active when a mode is on.
		imgView = (ImageView) findViewById(com.talvalia.anna.tamer.hossny2018.R.id.indicator_shuffle);

		if (imgView != null) {
			imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView) findViewById(com.talvalia.anna.tamer.hossny2018.R.id.indicator_repeat);
		if (imgView != null) {
			imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		txtView = (TextView) findViewById(com.talvalia.anna.tamer.hossny2018.R.id.time_total);
		if (txtView != null) {
			txtView.setTextColor(activeColor);
		}
	}

	/**
	 * soundType 1, 2 or 3 selects ringtone, notification or alarm and doubles as the permission
	 * request code, so onRequestPermissionsResult can tell which action to finish. The pending
	 * fields are stored first because the result callback only receives the code, not the track
	 * position.
	 */
	private void checkPermissionThenSetSound(final int soundType, final int position) {
		pendingRequestCode = soundType;
		pendingRequestTrack = position;

		// WRITE_EXTERNAL_STORAGE is required before SetRingtoneService is started.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(
				this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When the platform wants a rationale, a confirm dialog explains the request first; OK
			// asks for the permission, while Cancel or dismissal clears the pending state.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE )) {
				showConfirmDialog(
						getString(com.talvalia.anna.tamer.hossny2018.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog,
									final int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio131261.this,
												new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingRequestTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestTrack = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						soundType);
			}
		} else {
			// With permission already granted, the sound is set immediately and the pending state
			// cleared; any type other than 1 to 3 does nothing.
			switch (soundType) {
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestTrack = -1;
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Always yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		return res.getStringArray(
				com.talvalia.anna.tamer.hossny2018.R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other value throws
	 * IllegalArgumentException, and setAsSound only passes the three RingtoneManager constants.
	 */
	private String getSoundTypeName(final int type) {
		String name;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(com.talvalia.anna.tamer.hossny2018.R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(com.talvalia.anna.tamer.hossny2018.R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(com.talvalia.anna.tamer.hossny2018.R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Also clears progressWhenReady, so a menu created later does not bring the spinner back.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		progressWhenReady = false;
	}

	/**
	 * False for null or for the value recorded in lastBadHtml, so onPrepareDialog skips a metadata
	 * fetch for that uri.
	 */
	private boolean isNewHtml(final String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * True only while the cache service is bound, the uri is non-empty, and a file exists at the
	 * path the cache service maps that uri to.
	 */
	private boolean cachedFileExists(final String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Asks the manager to load the saved JSON playlist, passing maxAgeMillis as the age limit; the
	 * reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
	 * expandPlaylist. onCreate passes one day normally and 0 when a track-info lookup must resume.
	 */
	private void requestPlaylistLoad(final long maxAgeMillis) {
		Intent svcIntent = new Intent(
				"com.talvalia.anna.tamer.hossny2018.Audio131261.PlaylistManager.action.LOAD", null,
				this,
				Audio131261_PlaylistManager.class);
		svcIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME",
				"Audio131261_playlist.json");
		svcIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(svcIntent);
	}

	/**
	 * Creates the adapter on first use, passing this activity for its context and listener
	 * parameters; later calls just swap in the current playlist. It then restores the saved scroll
	 * row and, if a refresh is pending, may start the first track.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter == null) {
				adapter = new PlaylistAdapter(this, this, this,
						playlist, com.talvalia.anna.tamer.hossny2018.R.layout.audio_list_row_audio131261);
				recyclerView.setAdapter(adapter);
			} else {
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					((PlaylistAdapter) adapter).setPlaylist(playlist);
				}
			}
			// The row index comes from the same private preferences that savePlaybackState writes,
			// defaulting to 0.
			SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
			if (sharedPrefs != null) {
				int pos = sharedPrefs.getInt(LISTINDEX, 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(pos);
				}
			}
			// Track 0 is started only if the service is stopped, or paused on a different list, so
			// a refresh never interrupts playback of this list.
			if (refreshPending && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if ( audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist) ) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Looks the seek bar up again on every call because onStop nulls it. The bar is enabled only
	 * while the service is playing this screen's playlist. It then takes its max from the track
	 * duration, shows the position and total time, and starts progressUpdater if playback is
	 * running.
	 */
	private void refreshSeekBar() {
		seekBar = (SeekBar) findViewById(com.talvalia.anna.tamer.hossny2018.R.id.seekbar);

		if (seekBar != null) {
			// When the service is absent or playing another list, the bar is disabled and left
			// untouched.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// A null trackTitleView means the title has not been written since playTrack
					// or onStop reset it, so the service's title is written again.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					// -1 from getPosition or getDuration means the value is unknown and is shown
					// as 0:00.
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					final int dur = audioService.getDuration();
					if (dur != -1) {
						setTotalTime(TimeFormatter.format(dur));
					} else {
						setTotalTime("0:00");
					}
					// Only a running track needs the once-per-second updater; a paused one keeps
					// its static position.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is reinstalled on every refresh, replacing the previous one.
				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int progress,
							final boolean fromUser) {
						// Only user drags seek, and only when this list is the service's, but the
						// time label follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	// Hands the given playlist to the service, keeping the service's current track when it is the same list.
	private void syncServicePlaylist(final Playlist list) {
		// Nothing happens without a bound service or a list. When the service has no list, the
		// given one is handed over directly.
		if (audioService != null && list != null) {
			Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null) {
				Playlist.prepare();

				// When the service holds a different list, the current track is carried across
				// only if the two lists are the same playlist; otherwise the method returns and
				// leaves the service's list in place.
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSameAs(list)) {
						return;
					}
					// The service's recorded index is trusted only if the item there is the
					// service's current item; otherwise the current item is looked up in the new
					// list, first as an item and then by uri. For example, if the service is
					// playing track X at index 4 and the new list holds X at index 6, the new
					// list's current index becomes 6.
					int sidx = serviceList.currentIndex();

					if (sidx == -1
							|| !AudioItem.isSameTrack(serviceList
							.itemAt(sidx), audioService
							.getCurrentItem())) {
						AudioItem item = audioService
								.getCurrentItem();

						if (item != null) {
							sidx = list.indexOf(item);
							if (sidx == -1) {
								sidx = list
										.indexOf(item.uri);
							}
						} else {
							sidx = -1;
						}
					}
					// An index not found in the new list (-1) is ignored, leaving the list's own
					// current index.
					if (list.isValidIndex(sidx)) {
						list.setCurrentIndex(sidx);
					}
				}
				// The new list inherits the service's playback state before it replaces the
				// service's list.
				list.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(list);
			audioService.startIndex = 0;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Handles the playback service's broadcasts and ignores all of them unless this screen's
	 * playlist is the one the service holds, so another screen's playback never updates these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist()) {
				if ("com.talvalia.anna.tamer.hossny2018.broadcast.STATE_CHANGED".equals(action)) {
					final String stateName = intent
							.getStringExtra("com.talvalia.anna.tamer.hossny2018.extra.STATE");
					intent.getIntExtra("com.talvalia.anna.tamer.hossny2018.extra.PLAYER_TYPE", 0);
					// The state extra is parsed by enum name; valueOf throws if the extra is
					// missing or names no PlaybackState constant.
					final PlaybackState state = PlaybackState.valueOf(stateName);

					switch (state) {
						// Preparing shows the new title, switches to the pause button and resets
						// the bar and time before playback begins.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getTrackTitle());
							}
							updatePlayPauseButtons(true);
							if (blinkController != null) {
								if (currentTimeView != null) {
									blinkController.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						// The seek bar is looked up again here because onStop may have nulled it.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(com.talvalia.anna.tamer.hossny2018.R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinkController != null) {
								if (currentTimeView != null) {
									blinkController.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							// The title is blanked on stop unless it already shows the no_track
							// text.
							if (statusText != null
									&& !statusText.equals(getString(com.talvalia.anna.tamer.hossny2018.R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						// refreshSeekBar restarts progressUpdater and resets the bar's max for the
						// track that began.
						case Playing:
							refreshSeekBar();
							updatePlayPauseButtons(true);
							if (blinkController != null) {
								if (currentTimeView != null) {
									blinkController.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						// Paused swaps in the play button and starts the time blink.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkController != null) {
								blinkController.start();
							}
							break;
						default:
							break;
					}
					// Every state change redraws the list so row play/pause indicators follow the
					// service.
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.talvalia.anna.tamer.hossny2018.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						final int seekPos = intent.getIntExtra("com.talvalia.anna.tamer.hossny2018.extra.SEEK_POSITION", 0);

						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					}
				} else if ("com.talvalia.anna.tamer.hossny2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent
							.getStringExtra("com.talvalia.anna.tamer.hossny2018.extra.NOW_PLAYING_TEXT");
					if (nowPlaying != null && nowPlaying.length() != 0) {
						if (audioService != null && audioService.getPlaybackState() ==
								PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(
									getString(com.talvalia.anna.tamer.hossny2018.R.string.no_track))) {
								nowPlaying = "";
							}
						}
					} else {
						nowPlaying = getString(com.talvalia.anna.tamer.hossny2018.R.string.no_track);
					}
					setTrackTitle(nowPlaying);
				} else if ("com.talvalia.anna.tamer.hossny2018.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.talvalia.anna.tamer.hossny2018.broadcast.ERROR".equals(action)) {
					String eMsg = intent
							.getStringExtra("com.talvalia.anna.tamer.hossny2018.extra.ERROR_MESSAGE");
					if (eMsg != null) {
						setTrackTitle(eMsg);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Applies results from the playlist manager. LOADED and EXPANDED both replace the playlist
	 * with the manager's copy, re-apply the stored modes, sync it into the service and refresh the
	 * view. NOT_LOADED falls back to expansion, and ERROR hides the spinner when expansion failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// sameService is decided before the playlist field is replaced. It is true only if the
			// service is bound and holds no list or the same list as the old playlist field.
			boolean sameService = true;
			if ("com.talvalia.anna.tamer.hossny2018.Audio131261.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService == null
						|| (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist))) {
					sameService = false;
				}

				final RepeatMode mode = getRepeatMode();
				final ShuffleMode shuffle = getShuffleMode();
				final Playlist savedList = Audio131261_PlaylistManager
						.getCurrentPlaylist();

				// A null manager playlist leaves everything as it was.
				if (savedList != null) {
					playlist = savedList;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					// sameService is false whenever audioService is null, so this dereference has
					// a service to call.
					if (sameService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// After a load, the seek bar and pause blink are refreshed because the service
					// may already be mid-track on this list.
					refreshSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			} else if ("com.talvalia.anna.tamer.hossny2018.Audio131261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the full expansion runs instead.
				expandPlaylist();
			} else if ("com.talvalia.anna.tamer.hossny2018.Audio131261.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same ownership test as for a load, taken against the playlist held before
				// expansion.
				if (audioService == null
						|| (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist))) {
					sameService = false;
				}

				final RepeatMode mode = getRepeatMode();
				final ShuffleMode shuffle = getShuffleMode();
				final Playlist savedList = Audio131261_PlaylistManager
						.getCurrentPlaylist();

				if (savedList != null) {
					playlist = savedList;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (sameService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner is hidden whether or not the manager returned a list.
				hideRefreshProgress();
			} else if ("com.talvalia.anna.tamer.hossny2018.Audio131261.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.talvalia.anna.tamer.hossny2018.Audio131261.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent
						.getStringExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.STATUS");

				// Only ERROR_EXPANDING has handling; valueOf throws for a status name that is not
				// a PlaylistStatus constant.
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles cache records with the playlist through its activity field.
	 * For each item, it clears the downloaded flag when caching is off or the file is gone, queues
	 * auto-downloads for downloadable non-live items, and resets stale PLAYING or STREAMING marks.
	 * It then stamps the service's current track with its live state. doInBackground returns
	 * whether anything changed, and onPostExecute redraws the list only in that case and only if
	 * the task was not cancelled.
	 */
	final class CacheCleanupTask extends
			AsyncTask {
		Audio131261 activity;

		@Override
		protected final Object doInBackground(
				final Object[] params) {
			boolean changed = false;

			// Both the playlist and a bound cache service are needed; otherwise the result is
			// false and nothing is redrawn.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences
						.isAutoDownloadEnabled();
				AudioItem current;

				// With a bound playback service, play states are reconciled too; without one, the
				// else branch only fixes downloaded flags.
				if (activity.audioService != null) {
					boolean same = activity.playlist.isSameAs(activity.audioService
							.getPlaylist());

					if (same) {
						current = activity.audioService.getCurrentItem();
					} else {
						// When the service plays another list, an empty item stands in as current,
						// and the !same test below resets every PLAYING or STREAMING mark.
						current = AudioItem.empty();
					}
					int size = activity.playlist.size();
					for (int i = 0; i < size && isCancelled() == false; i++) {
						AudioItem item = activity.playlist.itemAt(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameTrack(current);
							// The loop condition checks isCancelled on every item, so the cancel
							// in onStop ends the pass between items.
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService
										.getItem(uri);
								// A record marked downloaded is cleared unless caching is enabled
								// and the file still exists.
								if (cacheItem.downloaded
										&& !(cacheEnabled && activity.cachedFileExists(uri))) {
									activity.cacheService.setDownloaded(
											uri, false);
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Auto-download is requested only for QUEUED items that are
								// downloadable and not live streams.
								if (autoDownload
										&& cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.source.isLive()) {
											activity.cacheService
													.requestDownload(item.uri,
															false, false);
										}
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!same || !isCurrent)) {
									// A record still marked as playing or streaming but no longer
									// the service's current track is reset to STOPPED.
									activity.cacheService.setStatus(uri,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track gets STREAMING or PLAYING according to how the
							// service plays it, or PAUSED; a stopped service leaves its record
							// alone.
							if (same && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri,
												CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(uri,
												CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a playback service, only downloaded flags are checked against the
					// files on disk.
					int size = activity.playlist.size();
					for (int i = 0; i < size && isCancelled() == false; i++) {
						AudioItem item = activity.playlist.itemAt(i);

						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri)
									&& activity.cacheService.getItem(uri).downloaded
									&& !(cacheEnabled && activity.cachedFileExists(uri))) {
								activity.cacheService
										.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(
				final Object data) {
			// The Boolean returned by doInBackground arrives here as the task result.
			Boolean changed = (Boolean) data;
			if (isCancelled() == false) {
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView
								.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Moves the playlist's current index, then looks the item up through the adapter. If both the
	 * item and the service exist, it hands the service this playlist without autoplay and sends a
	 * play intent naming the index. Without a bound service, only the current index moves.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The adapter is read without a null check on recyclerView, which onCreate sets from the
		// layout.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = adapter != null
				? (AudioItem) ((PlaylistAdapter) adapter).getItem(index)
				: null;

		// Nothing is sent when the adapter has no item at that index.
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent svcIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				svcIntent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.TRACK_INDEX", index);
				startService(svcIntent);
				// Clearing the cached title view makes the next refreshSeekBar write the new
				// track's title.
				trackTitleView = null;

				// The same play intent is used to bind if the activity is not yet connected;
				// otherwise the seek bar is refreshed immediately.
				if (!serviceBound) {
					serviceStarting = true;
					bindService(svcIntent, playlistServiceConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					refreshSeekBar();
				}
			}
		}
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds a track's context menu in which the group id encodes the action and the item id
	 * encodes the row position; onContextItemSelected decodes both. Group 6 is track info, 1
	 * ringtone (only on devices with telephony), 2 notification sound, 3 alarm sound and 4 share.
	 * The cache entries are added by addCacheMenuItems and handled as groups 11 to 19.
	 */
	@Override
	public final void onCreateTrackMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.itemAt(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				// An item with no data gets only the generic header and the sound and share
				// entries.
				menu.add(6, position, 0, com.talvalia.anna.tamer.hossny2018.R.string.audio_context_menu_track_info);
				addCacheMenuItems(menu, position, item, cacheService);
			} else {
				menu.setHeaderTitle(com.talvalia.anna.tamer.hossny2018.R.string.audio_context_menu_title);
			}
			// Ringtone is offered only on devices that report a phone type, matching the check in
			// setAsSound.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, com.talvalia.anna.tamer.hossny2018.R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, com.talvalia.anna.tamer.hossny2018.R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, com.talvalia.anna.tamer.hossny2018.R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, com.talvalia.anna.tamer.hossny2018.R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes control-bar clicks by view id. Play hands this playlist to the service and starts the
	 * playlist's current index, or index 0 with no playlist. Pause and stop send the matching
	 * service actions. Prev and next go through the service only while it plays this list;
	 * otherwise they just move the local cursor and redraw. The indicators toggle shuffle and
	 * cycle repeat.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();

			if (id == com.talvalia.anna.tamer.hossny2018.R.id.play) {
				// Play, pause and stop do nothing until the service is bound.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent svcIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					// Player type 0 is sent explicitly, the same value onStart passes when
					// binding.
					int type = 0;
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.currentIndex();
					}
					svcIntent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.TRACK_INDEX",
							trackIndex);

					svcIntent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.PLAYER_TYPE", type);
					startService(svcIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == com.talvalia.anna.tamer.hossny2018.R.id.pause) {
				if (audioService != null) {
					Intent svcIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(svcIntent);
				}
			} else if (id == com.talvalia.anna.tamer.hossny2018.R.id.stop) {
				if (audioService != null) {
					Intent svcIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(svcIntent);
				}
			} else if (id == com.talvalia.anna.tamer.hossny2018.R.id.prev) {
				// When the service is playing a different list, prev only moves this list's
				// highlighted track and does not start playback.
				if (isPlayingCurrentPlaylist()) {
					Intent svcIntent = new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass());
					startService(svcIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							com.talvalia.anna.tamer.hossny2018.R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == com.talvalia.anna.tamer.hossny2018.R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent svcIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(svcIntent);
				} else if (playlist != null) {
					playlist.advance(AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							com.talvalia.anna.tamer.hossny2018.R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == com.talvalia.anna.tamer.hossny2018.R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast confirming the new
				// state.
				ShuffleMode mode = getShuffleMode();

				if (mode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE,
							getString(com.talvalia.anna.tamer.hossny2018.R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL,
							getString(com.talvalia.anna.tamer.hossny2018.R.string.audio_shuffle_is_off));
				}
			} else if (id == com.talvalia.anna.tamer.hossny2018.R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				RepeatMode mode = getRepeatMode();

				switch (mode) {
					case OFF:
						setRepeatMode(
								RepeatMode.ONE_TRACK,
								getString(com.talvalia.anna.tamer.hossny2018.R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(
								RepeatMode.ALL_TRACKS,
								getString(com.talvalia.anna.tamer.hossny2018.R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF,
								getString(com.talvalia.anna.tamer.hossny2018.R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	/**
	 * Decodes the group id set in onCreateTrackMenu into an action and the item id into a row
	 * position, then dispatches.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean retVal = false;
		// The item id is the row position, so -1 skips all handling.
		int position = item.getItemId();

		if (position != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneMenuEnabled) {
						// On API 23 and later, WRITE_SETTINGS is needed first; once that is
						// granted, storage permission is checked next, and earlier versions go
						// straight to the storage check.
						if (canWriteSettings()) {
							checkPermissionThenSetSound(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					retVal = true;
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							checkPermissionThenSetSound(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					retVal = true;
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							checkPermissionThenSetSound(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					retVal = true;
					break;
				// Share builds the now-playing text for the chosen row and falls back to the app
				// name when the row has no title or uri.
				case 4:
					if (shareMenuEnabled) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem selItem = playlist.itemAt(position);

							if (selItem != null) {
								String text = buildNowPlayingText(selItem);
								// buildNowPlayingText returns an empty string when there is
								// nothing to say, which triggers the fallback.
								if (text.length() == 0) {
									String defaultLabel = AppInfo.getAppName(
											this, appNameId);
									text = getString(
											com.talvalia.anna.tamer.hossny2018.R.string.listening_to,
											defaultLabel);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this,
										com.talvalia.anna.tamer.hossny2018.R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(
									this,
									com.talvalia.anna.tamer.hossny2018.R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					retVal = true;
					break;
				// Track info stores the item and shows progress dialog 3; onPrepareDialog then
				// starts the lookup for trackInfoItem.
				case 6:
					if (playlist != null) {
						AudioItem selItem = playlist.itemAt(position);

						if (selItem != null) {
							selItem.source.isLive();
							trackInfoItem = selItem;
							showDialog(3);
						}
					}
					retVal = true;
					break;
				// Download with autoplay: the third requestDownload argument matches the AUTOPLAY
				// extra the fallback intent sends when the cache service is not bound.
				case 11:
					if (playlist != null) {
						AudioItem selItem = playlist.itemAt(position);

						if (selItem != null) {
							// Live streams and non-downloadable items are skipped silently.
							if (selItem.isDownloadable() && selItem.source.isLive() == false) {
								if (cacheService != null) {
									cacheService.requestDownload(selItem.uri, false, true);
								} else {
									Intent intent = new Intent(
											"com.talvalia.anna.tamer.hossny2018.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.FROM_URI", selItem.uri);
									intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.AUTOPLAY", true);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					retVal = true;
					break;
				// Same as the previous case but without autoplay.
				case 12:
					if (playlist != null) {
						AudioItem selItem = playlist.itemAt(position);

						if (selItem != null) {
							if (selItem.isDownloadable() && selItem.source.isLive() == false) {
								if (cacheService != null) {
									cacheService.requestDownload(selItem.uri, false, false);
								} else {
									Intent intent = new Intent(
											"com.talvalia.anna.tamer.hossny2018.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.FROM_URI", selItem.uri);
									intent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					retVal = true;
					break;
				// Cancelling needs the bound cache service; there is no intent fallback.
				case 13:
					if (playlist != null) {
						if (cacheService != null) {
							AudioItem selItem = playlist.itemAt(position);
							if (selItem != null) {
								cacheService.cancelDownload(selItem.uri);
							}
						}
					}
					retVal = true;
					break;
				// Both of these groups simply play the chosen row.
				case 14:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();

					retVal = true;
					break;

				case 15:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					retVal = true;
					break;

				// Pause acts only if the row is the service's current track on this same list, so
				// pausing another row does nothing.
				case 16:
					if (audioService != null) {
						if (playlist != null) {
							if (playlist.isSameAs(audioService.getPlaylist())) {
								if (playlist.isCurrentIndex(position)) {
									audioService.startIndex = 0;
									audioService.setAutoPlay(false);
									Intent svcIntent = new Intent(audioService.getPauseAction(),
											null, this, audioService.getClass());
									startService(svcIntent);
								}
							}
						}
					}
					retVal = true;
					break;

				// Stop follows the same current-track-only rule as pause.
				case 17:
					if (audioService != null) {
						if (playlist != null) {
							if (playlist.isSameAs(audioService.getPlaylist())) {
								if (playlist.isCurrentIndex(position)) {
									audioService.startIndex = 0;
									audioService.setAutoPlay(false);
									Intent svcIntent = new Intent(audioService.getStopAction(),
											null, this, audioService.getClass());
									startService(svcIntent);
								}
							}
						}
					}
					retVal = true;
					break;

				// Restart seeks the service to 0 only when the row is the track currently loaded
				// from this list. Otherwise only the cached resume position is reset to 0, and the
				// list is redrawn when either branch ran.
				case 18:
					if (audioService != null && playlist != null) {
						boolean ok = false;
						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(
										playlist.urlAt(position), 0);
							}
							ok = true;
						} else if (cacheService != null) {
							// A row that is not playing just has its saved cache progress set back
							// to 0.
							cacheService.setProgress(
									playlist.urlAt(position), 0);
							ok = true;
						}
						if (ok) {
							final RecyclerView.Adapter adapter = recyclerView
									.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					retVal = true;
					break;

				// Deleting goes through the bound cache service or, when unbound, a DELETE intent
				// carrying the item's uri.
				case 19:
					if (playlist != null) {
						AudioItem selItem = playlist.itemAt(position);

						if (selItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(selItem.uri);
							} else {
								Intent intent = new Intent(
										"com.talvalia.anna.tamer.hossny2018.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.talvalia.anna.tamer.hossny2018.extra.FROM_URI",
										selItem.uri);
								startService(intent);
							}
						}
					}
					retVal = true;
					break;
			}
		}
		// Groups not handled above fall through to the base class; every handled group reports
		// true even when its enable flag blocked the action.
		return retVal || super.onContextItemSelected(item);
	}

	/**
	 * Request code 50 is the one requestWriteSettingsPermission uses for the system write-settings
	 * screen. The grant is re-checked with canWriteSettings rather than taken from the result
	 * code, and when it holds with a pending track, the flow continues to the storage-permission
	 * step.
	 */
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		switch (requestCode) {
			case 50:
				// If write access is still missing, the pending request is abandoned.
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRequestTrack != -1) {
						checkPermissionThenSetSound(pendingRequestCode,
								pendingRequestTrack);
					}
				} else {
					pendingRequestCode = -1;
					pendingRequestTrack = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Inflates the music-control stub, wires the control buttons, sets up the list and restores
	 * saved state. It then picks the playlist source and finishes with volume, ad, rotation and
	 * theme setup. The list itself may arrive later through a manager broadcast rather than in
	 * this method.
	 */
	@Override
	public void onCreate(final Bundle state) {
		super.onCreate(state);
		setToolbarTitle(com.talvalia.anna.tamer.hossny2018.R.string.Audio131261_activity_title);
		// The stub is inflated once here, and its controls are found below by their own ids.
		ViewStub stub = (ViewStub) findViewById(com.talvalia.anna.tamer.hossny2018.R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(com.talvalia.anna.tamer.hossny2018.R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		ImageButton imgBtn;
		// Play and pause buttons are cached in fields for updatePlayPauseButtons; the other
		// buttons only need listeners.
		if ((imgBtn = playButton) == null) {
			imgBtn = playButton = (ImageButton) findViewById(com.talvalia.anna.tamer.hossny2018.R.id.play);
		}
		if (imgBtn != null) {
			imgBtn.setOnClickListener(this);
		}
		if ((imgBtn = pauseButton) == null) {
			imgBtn = pauseButton = (ImageButton) findViewById(com.talvalia.anna.tamer.hossny2018.R.id.pause);
		}
		if (imgBtn != null) {
			imgBtn.setOnClickListener(this);
		}
		imgBtn = (ImageButton) findViewById(com.talvalia.anna.tamer.hossny2018.R.id.prev);
		if (imgBtn != null) {
			imgBtn.setOnClickListener(this);
		}
		imgBtn = (ImageButton) findViewById(com.talvalia.anna.tamer.hossny2018.R.id.next);
		if (imgBtn != null) {
			imgBtn.setOnClickListener(this);
		}
		imgBtn = (ImageButton) findViewById(com.talvalia.anna.tamer.hossny2018.R.id.indicator_shuffle);
		if (imgBtn != null) {
			imgBtn.setOnClickListener(this);
		}
		imgBtn = (ImageButton) findViewById(com.talvalia.anna.tamer.hossny2018.R.id.indicator_repeat);
		if (imgBtn != null) {
			imgBtn.setOnClickListener(this);
		}
		// The layout must contain the recycler view, because it is used without a null check.
		recyclerView = (RecyclerView) findViewById(com.talvalia.anna.tamer.hossny2018.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if ( appNameId == -1 ) {
			appNameId = AppInfo.getAppNameResId( this );
		}

		boolean trackInfoPending = false;

		// The keys read here are the ones onSaveInstanceState writes.
		if (state != null) {
			showingTrackInfo = state.getBoolean("ShowingTrackInfo");
			lastBadHtml = state.getString("LastBad7Html");
			trackInfoItem = (AudioItem) state.getParcelable("GettingTrackInfo");

			// A saved in-flight lookup item, or a dialog that was showing, marks track info as
			// pending.
			if (trackInfoItem != null) {
				trackInfoPending = true;
			} else {
				trackInfoPending = showingTrackInfo;
			}
			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
			statusText = state.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = state.getBoolean("StartProgressWhenActionReady");
			needRefresh = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}
		// The pending refresh always starts cleared, whatever the saved state.
		refreshPending = false;
		// If the manager is not already working, this screen decides the source now; otherwise it
		// waits for the manager's broadcast.
		if (!Audio131261_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					com.talvalia.anna.tamer.hossny2018.R.array.Audio131261_track_types,
					com.talvalia.anna.tamer.hossny2018.R.array.Audio131261_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				long maxAge;
				// The load normally accepts a file up to one day old; when track info must resume,
				// 0 is passed as the maximum age.
				if (!showingTrackInfo && trackInfoPending == false) {
					maxAge = DateUtils.DAY_IN_MILLIS;
				} else {
					maxAge = 0;
				}
				requestPlaylistLoad(maxAge);
			} else {
				// Non-expandable lists are built synchronously from the four resource arrays and
				// shown at once, with no manager round trip.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.tag = "Audio131261/playlist_590947_605300_131261";
				Playlist.Builder resourceBuilder = builder
						.withTracks(
								this,
								com.talvalia.anna.tamer.hossny2018.R.array.Audio131261_track_files,
								com.talvalia.anna.tamer.hossny2018.R.array.Audio131261_track_titles,
								com.talvalia.anna.tamer.hossny2018.R.array.Audio131261_track_descriptions,
								com.talvalia.anna.tamer.hossny2018.R.array.Audio131261_track_types);
				resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClass = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// After a restart with saved state, the restored flags are kept; a fresh start
			// recomputes them from the arrays.
			if (state == null) {
				playlistExpandable = Playlist.isExpandable(this,
						com.talvalia.anna.tamer.hossny2018.R.array.Audio131261_track_types,
						com.talvalia.anna.tamer.hossny2018.R.array.Audio131261_track_files);
				needRefresh = playlistExpandable;
			}
			// A manager that is still expanding gets the spinner back.
			if (Audio131261_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(com.talvalia.anna.tamer.hossny2018.R.id.contentAdLayout);
		AdManager.attachBanner(this, adLayout);
		WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColors derive its colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows the track details, and both its OK button and cancel clear showingTrackInfo.
	 * Dialog 3 is an indeterminate "getting track info" spinner. Content is filled in
	 * onPrepareDialog, not here.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;

		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(
						com.talvalia.anna.tamer.hossny2018.R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog,
									final int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(
						com.talvalia.anna.tamer.hossny2018.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the spinner stops the loader and removes the dialog, so the next
				// showDialog(3) builds a fresh one and onPrepareDialog starts a new lookup.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						if (trackInfoLoaderTask != null) {
							trackInfoLoaderTask.cancel(true);
							trackInfoLoaderTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Cancels any running track-info lookup and drops the service reference; unbinding itself
	 * happens in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoLoaderTask != null) {
			trackInfoLoaderTask.cancel(true);
			trackInfoLoaderTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * The share item is pinned to the action bar or removed according to shareActionEnabled. The
	 * refresh item is kept only when needRefresh is set, and a spinner requested before the menu
	 * existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(
			final Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(com.talvalia.anna.tamer.hossny2018.R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem item = menu.findItem(com.talvalia.anna.tamer.hossny2018.R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(com.talvalia.anna.tamer.hossny2018.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(com.talvalia.anna.tamer.hossny2018.R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu
					.findItem(com.talvalia.anna.tamer.hossny2018.R.id.refresh);
			if (progressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(com.talvalia.anna.tamer.hossny2018.R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Handles the options menu: share, stop, refresh, the shuffle and repeat submenus, and
	 * go-to-current-track.
	 */
	@Override
	public boolean onOptionsItemSelected(
			final MenuItem item) {
		boolean retVal = false;

		switch (item.getItemId()) {
			case com.talvalia.anna.tamer.hossny2018.R.id.share: {
				String text = "";

				// Share text prefers the service's current title, unless it is the no_track text,
				// plus the current item's URL if it has one. It then falls back to the playlist's
				// current item and finally to the app name.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getTrackTitle();

					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(com.talvalia.anna.tamer.hossny2018.R.string.no_track))) {
						text = getString(com.talvalia.anna.tamer.hossny2018.R.string.listening_to, trackTitle);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.hasUrl()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + current.uri;
					}
				} else if (playlist != null && playlist.currentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(com.talvalia.anna.tamer.hossny2018.R.string.listening_to,
							AppInfo.getAppName(this, appNameId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				retVal = true;
				break;
			}

			case com.talvalia.anna.tamer.hossny2018.R.id.stop:
				if (audioService != null) {
					Intent svcIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(svcIntent);
				}
				retVal = true;
				break;

			// The scroll row and play state are saved before the full expansion replaces the list.
			case com.talvalia.anna.tamer.hossny2018.R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				retVal = true;
				break;

			// The shuffle entries leave retVal false, so the base class also sees these
			// selections.
			case com.talvalia.anna.tamer.hossny2018.R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;

			case com.talvalia.anna.tamer.hossny2018.R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;

			// Repeat entries take effect only when a playlist exists; otherwise they fall through
			// to the base class.
			case com.talvalia.anna.tamer.hossny2018.R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					retVal = true;
				}
				break;

			case com.talvalia.anna.tamer.hossny2018.R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					retVal = true;
				}
				break;

			case com.talvalia.anna.tamer.hossny2018.R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					retVal = true;
				}
				break;

			// This entry only shows a "no current track" toast.
			case com.talvalia.anna.tamer.hossny2018.R.id.goto_current_track:
				Toast.makeText(this, com.talvalia.anna.tamer.hossny2018.R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				retVal = true;
				break;

			default:
				break;
		}
		return retVal || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll row and play state every time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * For dialog 3 this starts the detail lookup for trackInfoItem. Live streams get a metadata
	 * task unless their uri matches lastBadHtml, asset items read through an asset file
	 * descriptor, and other items go through FileInfoTask. For dialog 2 it fills each detail
	 * section from the trackInfo fields and hides sections with no value.
	 */
	@Override
	protected void onPrepareDialog(final int id,
			final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView infoText;
		if (id != 2) {
			// The loader is stored in trackInfoLoaderTask so that cancelling the spinner or
			// destroying the activity can stop it.
			if (id == 3) {
				AudioItem item = trackInfoItem;

				if (item != null) {
					if (item.source.isLive()) {
						if (isNewHtml(item.uri)) {
							trackInfoItem = item;
							Audio131261Closure16 listener = new Audio131261Closure16(this, item);
							MetadataTask task = new MetadataTask(listener);
							trackInfoLoaderTask = task;
							task.execute(item.uri);
						} else {
							// A uri recorded in lastBadHtml skips the network fetch and shows the
							// item with an empty stream status.
							showTrackInfo(item, StreamStatus.empty());
						}
					} else {
						trackInfoItem = item;
						Audio131261Closure17 listener = new Audio131261Closure17(this, item);
						// Asset paths are prefixed with the playlist folder, or with "Audio131261"
						// when there is no playlist; an empty folder leaves the uri unprefixed.
						if (item.isAsset()) {
							AssetTrackInfoTask task = new AssetTrackInfoTask(
									listener);
							trackInfoLoaderTask = task;
							try {
								String uri = item.uri;
								String folder = (playlist != null ? playlist.folder : "Audio131261");
								if (folder != null && !"".equals(folder)) {
									uri = folder + "/" + uri;
								}
								AssetFileDescriptor afd = getAssets()
										.openFd(uri);
								task.execute(afd);
							} catch (IOException exception) {
								// A missing asset clears the lookup state, and a posted closure
								// takes over instead of the task.
								exception.printStackTrace();
								trackInfoLoaderTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Audio131261Closure18(this, item));
								}
							}
						} else {
							FileInfoTask task = new FileInfoTask(listener);
							trackInfoLoaderTask = task;
							task.execute(item.uri);
						}
					}
				} else if (handler != null) {
					// With no item to look up, a closure is posted instead of starting a task.
					handler.post(new Audio131261Closure19(this));
				}
			}
		} else if (showingTrackInfo && trackInfoView != null) {
			// Title falls back to the track_has_no_title string when empty.
			infoText = (TextView) trackInfoView
					.findViewById(com.talvalia.anna.tamer.hossny2018.R.id.title_text);
			if (infoText != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					infoText.setText(trackInfoTitle);
				} else {
					infoText.setText(getString(
							com.talvalia.anna.tamer.hossny2018.R.string.track_has_no_title));
				}
			}
			View headerText = trackInfoView
					.findViewById(com.talvalia.anna.tamer.hossny2018.R.id.artist_heading);
			View lineView = trackInfoView
					.findViewById(com.talvalia.anna.tamer.hossny2018.R.id.artist_line);
			TextView infoText2 = (TextView) trackInfoView
					.findViewById(com.talvalia.anna.tamer.hossny2018.R.id.artist_text);
			// Artist, album, year, stream status and description each have a heading, a divider
			// line and a text view that are shown or hidden together, so empty values leave no
			// blank block.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (headerText != null) {
					headerText.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (infoText2 != null) {
					infoText2.setText(trackInfoArtist);
					infoText2.setVisibility(View.VISIBLE);
				}
			} else {
				if (headerText != null) {
					headerText.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (infoText2 != null) {
					infoText2.setVisibility(View.GONE);
				}
			}
			headerText = trackInfoView
					.findViewById(com.talvalia.anna.tamer.hossny2018.R.id.album_heading);
			lineView = trackInfoView
					.findViewById(com.talvalia.anna.tamer.hossny2018.R.id.album_line);
			infoText2 = (TextView) trackInfoView
					.findViewById(com.talvalia.anna.tamer.hossny2018.R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (headerText != null) {
					headerText.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (infoText2 != null) {
					infoText2.setText(trackInfoAlbum);
					infoText2.setVisibility(View.VISIBLE);
				}
			} else {
				if (headerText != null) {
					headerText.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (infoText2 != null) {
					infoText2.setVisibility(View.GONE);
				}
			}
			headerText = trackInfoView
					.findViewById(com.talvalia.anna.tamer.hossny2018.R.id.year_heading);
			lineView = trackInfoView
					.findViewById(com.talvalia.anna.tamer.hossny2018.R.id.year_line);
			infoText2 = (TextView) trackInfoView
					.findViewById(com.talvalia.anna.tamer.hossny2018.R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (headerText != null) {
					headerText.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (infoText2 != null) {
					infoText2.setText(trackInfoYear);
					infoText2.setVisibility(View.VISIBLE);
				}
			} else {
				if (headerText != null) {
					headerText.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (infoText2 != null) {
					infoText2.setVisibility(View.GONE);
				}
			}
			headerText = trackInfoView
					.findViewById(com.talvalia.anna.tamer.hossny2018.R.id.shoutcast_heading);

			lineView = trackInfoView
					.findViewById(com.talvalia.anna.tamer.hossny2018.R.id.shoutcast_line);
			infoText2 = (TextView) trackInfoView
					.findViewById(com.talvalia.anna.tamer.hossny2018.R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (headerText != null) {
					headerText.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (infoText2 != null) {
					infoText2.setText(trackInfoShoutcast);
					infoText2.setVisibility(View.VISIBLE);
				}
			} else {
				if (headerText != null) {
					headerText.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (infoText2 != null) {
					infoText2.setVisibility(View.GONE);
				}
			}
			headerText = trackInfoView
					.findViewById(com.talvalia.anna.tamer.hossny2018.R.id.description_heading);
			lineView = trackInfoView
					.findViewById(com.talvalia.anna.tamer.hossny2018.R.id.description_line);
			infoText2 = (TextView) trackInfoView
					.findViewById(com.talvalia.anna.tamer.hossny2018.R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (headerText != null) {
					headerText.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (infoText2 != null) {
					infoText2.setText(trackInfoDescription);
					infoText2.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(com.talvalia.anna.tamer.hossny2018.R.id.scrollview);
					if (scrollView != null) {
						// The scroll to the saved offset is posted so it runs after the
						// description text has been laid out.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (headerText != null) {
					headerText.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (infoText2 != null) {
					infoText2.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat preferences each time
	 * the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(
			final Menu menu) {
		MenuItem item;
		SubMenu submenu;

		item = menu.findItem(com.talvalia.anna.tamer.hossny2018.R.id.shuffle_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				// Any mode other than SEQUENTIAL checks the "on" entry.
				int id = getShuffleMode() == ShuffleMode.SEQUENTIAL
						? com.talvalia.anna.tamer.hossny2018.R.id.shuffle_mode_off
						: com.talvalia.anna.tamer.hossny2018.R.id.shuffle_mode_on;
				MenuItem subItem = submenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(com.talvalia.anna.tamer.hossny2018.R.id.repeat_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				RepeatMode mode = getRepeatMode();
				int id;

				switch (mode) {
					case OFF:
						id = com.talvalia.anna.tamer.hossny2018.R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = com.talvalia.anna.tamer.hossny2018.R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = com.talvalia.anna.tamer.hossny2018.R.id.repeat_mode_all;
						break;
					// An unexpected repeat mode is shown as off.
					default:
						id = com.talvalia.anna.tamer.hossny2018.R.id.repeat_mode_off;
				}
				MenuItem subItem = submenu.findItem(id);

				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the sound types that checkPermissionThenSetSound used as request codes; a
	 * grant sets the remembered track as that sound.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult( requestCode, permission, grantResults );
				break;
		}
		// The pending request is cleared after every result, granted or denied, including codes
		// passed to the base class.
		pendingRequestCode = -1;
		pendingRequestTrack = -1;
	}

	/**
	 * For expandable lists, an EXPANDED manager status triggers a fresh expansion and a SAVED
	 * status reloads the saved file up to one day old; any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio131261_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(final Bundle state) {
		super.onSaveInstanceState(state);
		if (trackInfoItem != null) {
			state.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The detail scroll offset is captured only while the dialog is showing.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView
						.findViewById(com.talvalia.anna.tamer.hossny2018.R.id.scrollview);

				if (scrollView != null) {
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
		state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefresh);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service unless a bind is already live or pending. It binds the cache
	 * service on every start, registers receivers that onStop unregistered, and refreshes the seek
	 * bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Only the field is updated; the bind below always passes player type 0.
		PlayerType player = PodcastPreferences.getPlayerType(this);
		if (player != playerType) {
			playerType = player;
		}
		// serviceStarting blocks a duplicate bind while a bind issued from playTrack or an earlier
		// start is still connecting.
		if ((serviceBound || serviceStarting) == false) {
			Intent svcIntent;

			serviceStarting = true;
			svcIntent = new Intent("com.talvalia.anna.tamer.hossny2018.audio.action.START", null, this,
					AudioService.class);
			svcIntent.putExtra("com.talvalia.anna.tamer.hossny2018.extra.PLAYER_TYPE", 0);
			bindService(svcIntent, playlistServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start, pairing with the unconditional unbind in
		// onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.talvalia.anna.tamer.hossny2018.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.talvalia.anna.tamer.hossny2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction("com.talvalia.anna.tamer.hossny2018.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.talvalia.anna.tamer.hossny2018.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.talvalia.anna.tamer.hossny2018.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// Registering with a broadcast permission means only senders holding that
				// permission can deliver these playback broadcasts.
				registerReceiver(audioServiceReceiver, intentFilter, "com.talvalia.anna.tamer.hossny2018.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.talvalia.anna.tamer.hossny2018.SetRingtoneService.RINGTONE_SET");
			intentFilter
					.addAction("com.talvalia.anna.tamer.hossny2018.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(
						setRingtoneReceiver,
						intentFilter);
			}
		}
		// Each receiver is registered only while its field is null, and onStop nulls the fields
		// after unregistering.
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.talvalia.anna.tamer.hossny2018.Audio131261.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.talvalia.anna.tamer.hossny2018.Audio131261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.talvalia.anna.tamer.hossny2018.Audio131261.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.talvalia.anna.tamer.hossny2018.Audio131261.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.talvalia.anna.tamer.hossny2018.Audio131261.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Brings the bar up to date if the service was already connected.
		refreshSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache pass, stops the blink, unbinds both services and unregisters every
	 * receiver. Finally it drops cached views so the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable
				&& Audio131261_PlaylistManager.isSavingOrExpanding(this) == false) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		blinkController.stop();
		// The bind state is reset so the next onStart binds again.
		if (serviceBound || serviceStarting) {
			unbindService(playlistServiceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		unbindService(cacheServiceConnection);
		cacheService = null;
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
		// Both views are re-found later: the title by setTrackTitle and the seek bar by
		// refreshSeekBar.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * A color of -1 means no swatch was found, so the control background keeps its layout color;
	 * the fallback color is then passed to applyThemeColors, where -1 again means "use the theme".
	 */
	@Override
	protected void onToolbarSwatchReady(final int color,
			final int fallbackColor) {

		if (color != -1) {
			toolbarColor = color;

			LinearLayout layout = (LinearLayout) findViewById(com.talvalia.anna.tamer.hossny2018.R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor( toolbarColor);
			}
		}
		applyThemeColors(fallbackColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Before API 23 (Marshmallow), writing system settings needs no runtime grant, so this returns
	 * true.
	 */
	private boolean canWriteSettings() {
		boolean permitted = true;

		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			permitted = Settings.System.canWrite( this );
		}
		return permitted;
	}

	/**
	 * True unless the telephony manager reports PHONE_TYPE_NONE; it also returns true if no
	 * manager is available.
	 */
	private boolean hasTelephony() {
		boolean cellPhone = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if ( manager != null ) {
			if ( manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ) {
				cellPhone = false;
			}
		}
		return cellPhone;
	}

	/**
	 * Records the pending sound and opens the system write-settings screen for this package on OK;
	 * the result returns as request code 50 in onActivityResult.
	 */
	private void requestWriteSettingsPermission(final int soundType, final int position) {
		pendingRequestCode = soundType;
		pendingRequestTrack = position;
		showConfirmDialog(getString(com.talvalia.anna.tamer.hossny2018.R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch ( which ) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent svcIntent = new Intent( android.provider.Settings
										.ACTION_MANAGE_WRITE_SETTINGS );
								// The package URI makes the settings screen show this app's toggle
								// directly.
								svcIntent.setData( Uri.parse("package:com.talvalia.anna.tamer.hossny2018") );
								startActivityForResult( svcIntent, 50 );
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestTrack = -1;
					}
				}
		);
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the position is
	 * valid, the item is not a live stream, and ringtones are only set on phones. If all pass, it
	 * starts SetRingtoneService with the item, the playlist folder and the sound type. Each failed
	 * check shows its own toast.
	 */
	private void setAsSound(final int position, final int type) {
		if ( Environment.MEDIA_MOUNTED.equals( Environment
				.getExternalStorageState() ) ) {
			if ( playlist != null ) {
				AudioItem item = null;

				if ( playlist.isValidIndex( position ) ) {
					item = playlist.itemAt( position );
				}
				if ( item != null ) {
					if ( !item.source.isLive() ) {
						// Notification and alarm sounds are allowed on devices without telephony;
						// only a ringtone needs a phone.
						if ( hasTelephony() || type != RingtoneManager.TYPE_RINGTONE ) {
							Intent svcIntent = new Intent( Audio131261.this, SetRingtoneService.class );
							svcIntent.putExtra( "com.talvalia.anna.tamer.hossny2018.SetRingtoneService.AUDIO_ITEM",
									item );
							svcIntent.putExtra( "com.talvalia.anna.tamer.hossny2018.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder );
							svcIntent.putExtra( "com.talvalia.anna.tamer.hossny2018.SetRingtoneService.RINGTONE_TYPE",
									type );
							startService( svcIntent );
						} else {
							Toast.makeText( Audio131261.this,
									com.talvalia.anna.tamer.hossny2018.R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG ).show();
						}
					} else {
						Toast.makeText( Audio131261.this,
								getString( com.talvalia.anna.tamer.hossny2018.R.string.unable_to_set_live_stream,
										getSoundTypeName( type ) ),
								Toast.LENGTH_LONG ).show();
					}
				} else {
					Toast.makeText( Audio131261.this,
							com.talvalia.anna.tamer.hossny2018.R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG ).show();
				}
			} else {
				Toast.makeText(Audio131261.this,
						com.talvalia.anna.tamer.hossny2018.R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText( Audio131261.this,
					getString( com.talvalia.anna.tamer.hossny2018.R.string.unable_to_set_no_external_storage,
					getSoundTypeName( type ) ), Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * Saves the first fully visible row, plus the playlist's player state and current index, in
	 * private activity preferences.
	 */
	private void savePlaybackState() {
		if ( layoutManager != null ) {
			// NO_POSITION, for example when no row is fully visible, is stored as 0.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( pos == RecyclerView.NO_POSITION ) {
				pos = 0;
			}

			SharedPreferences sharedPrefs = getPreferences( MODE_PRIVATE );
			if ( sharedPrefs != null ) {
				SharedPreferences.Editor editor = sharedPrefs.edit();

				if ( editor != null ) {
					editor.putInt( LISTINDEX, pos );
					if ( playlist != null ) {
						editor.putString( "playerState",
								playlist.playerState.name() );
						editor.putInt( "currentTrack",
								playlist.currentIndex() );
					}
					// commit writes synchronously, so the values are on disk before the activity
					// stops.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Reads the shuffle mode from the shared audio preferences file, defaulting to SEQUENTIAL;
	 * valueOf throws if a stored name is not a ShuffleMode constant.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;
		SharedPreferences sharedPrefs = getSharedPreferences(
				"com.talvalia.anna.tamer.hossny2018.AudioActivity",
				Context.MODE_PRIVATE );

		if ( sharedPrefs != null ) {
			mode = ShuffleMode.valueOf( sharedPrefs.getString(
					"PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name() ) );
		}
		// The playlist and service fallbacks are used only if getSharedPreferences returns null.
		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.shuffleMode;
			} else if ( audioService != null ) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * True only when the bound service holds the same playlist as this screen; most control
	 * updates are gated on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null)
				&& playlist.isSameAs( audioService.getPlaylist() );
	}

	/**
	 * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
	 * active color, and ALL_TRACKS the plain icon in the active color.
	 */
	private void updateRepeatIndicator(final RepeatMode mode) {
		ImageView imgView = (ImageView) findViewById( com.talvalia.anna.tamer.hossny2018.R.id.indicator_repeat );
		if ( imgView != null ) {
			switch ( mode ) {
				case OFF:
					imgView.setImageDrawable( getResources().getDrawable(
							com.talvalia.anna.tamer.hossny2018.R.drawable.ic_repeat_black_24dp ) );
					imgView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
					break;
				case ONE_TRACK:
					imgView.setImageDrawable( getResources().getDrawable(
							com.talvalia.anna.tamer.hossny2018.R.drawable.ic_repeat_one_black_24dp ) );
					imgView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
					break;
				case ALL_TRACKS:
					imgView.setImageDrawable( getResources().getDrawable(
							com.talvalia.anna.tamer.hossny2018.R.drawable.ic_repeat_black_24dp ) );
					imgView.setColorFilter( ThemeUtils.resolveColor( this, com.talvalia.anna.tamer.hossny2018.R.attr.colorPrimary ) );
					imgView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
					break;
				default:
					imgView.setImageDrawable( getResources().getDrawable(
							com.talvalia.anna.tamer.hossny2018.R.drawable.ic_repeat_black_24dp ) );
					imgView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	/**
	 * Same lookup as getShuffleMode but for REPEAT_MODE, defaulting to OFF.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.talvalia.anna.tamer.hossny2018.AudioActivity",
				Context.MODE_PRIVATE );
		if ( sharedPreferences != null ) {
			mode = RepeatMode.valueOf( sharedPreferences.getString( "REPEAT_MODE",
					RepeatMode.OFF.name() ) );
		}
		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the indicator, stores the
	 * mode for later reads, and shows the toast only when a message is given.
	 */
	private void setRepeatMode( final RepeatMode mode, final String toastMsg ) {
		if ( audioService != null ) {
			audioService.setRepeatMode( mode );
		}
		if ( playlist != null ) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator( mode );
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.talvalia.anna.tamer.hossny2018.AudioActivity",
				Context.MODE_PRIVATE );
		if ( sharedPreferences != null ) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if ( editor != null ) {
				editor.putString( "REPEAT_MODE",
						mode.name() );
				editor.commit();
			}
		}
		if ( toastMsg != null && toastMsg.length() > 0 ) {
			showToast( toastMsg );
		}
	}

	/**
	 * SHUFFLE only recolors the button and keeps whatever drawable it already has; the other modes
	 * reset the icon and use the inactive color.
	 */
	private void updateShuffleIndicator( final ShuffleMode mode ) {
		ImageButton imgBtn = (ImageButton) this
				.findViewById( com.talvalia.anna.tamer.hossny2018.R.id.indicator_shuffle );
		if ( imgBtn != null ) {
			switch ( mode ) {
				case SEQUENTIAL:
					imgBtn.setImageDrawable( getResources().getDrawable(
							com.talvalia.anna.tamer.hossny2018.R.drawable.ic_shuffle_black_24dp ) );
					imgBtn.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
					break;

				// No drawable is set in this case, unlike the others.
				case SHUFFLE:
					imgBtn.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
					break;

				default:
					imgBtn.setImageDrawable( getResources().getDrawable(
							com.talvalia.anna.tamer.hossny2018.R.drawable.ic_shuffle_black_24dp ) );
					imgBtn.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	/**
	 * Sets the mode on the local playlist and the service's playlist, shuffling each when the mode
	 * is SHUFFLE, then updates the indicator, stores the preference and shows the optional toast.
	 */
	private void setShuffleMode( final ShuffleMode mode, final String toastMsg ) {
		if ( playlist != null ) {
			playlist.shuffleMode = mode;
			if ( mode == ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if ( audioService != null ) {
			serviceList = audioService.getPlaylist();
		}
		if ( serviceList != null ) {
			serviceList.shuffleMode = mode;

			// The service's list is shuffled on its own only when it does not match the local
			// playlist's source.
			if ( mode == ShuffleMode.SHUFFLE ) {
				boolean shuffle = true;
				if ( playlist != null ) {
					shuffle = !serviceList.matchesSource( playlist );
				}
				if ( shuffle ) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIndicator( mode );
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.talvalia.anna.tamer.hossny2018.AudioActivity",
				Context.MODE_PRIVATE );
		if ( sharedPreferences != null ) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if ( editor != null ) {
				editor.putString( "PLAYLIST_MODE",
						mode.name() );
				editor.commit();
			}
		}
		if ( toastMsg != null && toastMsg.length() > 0 ) {
			showToast( toastMsg );
		}
	}

	/**
	 * Records the text in statusText so it survives recreation, even when the title view is
	 * absent.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(com.talvalia.anna.tamer.hossny2018.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * The time views are cached after the first lookup; setCurrentTime's view is also what the
	 * blink timer toggles.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(com.talvalia.anna.tamer.hossny2018.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(com.talvalia.anna.tamer.hossny2018.R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Shows pause only when playing is true and the service holds this screen's list; otherwise
	 * play is shown, so exactly one of the two is visible.
	 */
	private void updatePlayPauseButtons( final boolean playing ) {
		boolean isPlaying = playing && isPlayingCurrentPlaylist();
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById( com.talvalia.anna.tamer.hossny2018.R.id.play );
		}
		if ( playButton != null ) {
			if ( isPlaying ) {
				playButton.setVisibility( View.GONE );
			} else {
				playButton.setVisibility( View.VISIBLE );
			}
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) this.findViewById( com.talvalia.anna.tamer.hossny2018.R.id.pause );
		}
		if ( pauseButton != null ) {
			if ( isPlaying ) {
				pauseButton.setVisibility( View.VISIBLE );
			} else {
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView( com.talvalia.anna.tamer.hossny2018.R.layout.audio_main );
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( com.talvalia.anna.tamer.hossny2018.R.string.Audio131261_activity_title );
	}

	/**
	 * Reuses one Toast instance, so quick repeated mode changes update its text instead of
	 * stacking new toasts.
	 */
	private void showToast( final String msg ) {
		if ( msg != null && msg.length() > 0 ) {
			if ( toast == null ) {
				toast = Toast.makeText( this, "",
						Toast.LENGTH_SHORT );
			}
			if ( toast != null ) {
				toast.setText( msg );
				toast.show();
			}
		}
	}

	/**
	 * Receives a track's details and posts the UI work to handler. That work closes the progress
	 * dialog, fills the trackInfo fields, and opens dialog 2. The loader and item are cleared
	 * first, so cancelling the spinner afterwards has nothing left to stop.
	 */
	void showTrackInfo( final AudioItem item, final StreamStatus trackInfo ) {
		trackInfoLoaderTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog( 3 );
					// The comparison is by reference, so only the StreamStatus.empty() instance
					// counts as "no stream data".
					if (trackInfo != null && trackInfo != StreamStatus.empty()) {
						String separator = System.getProperty("line.separator");

						// A non-empty stream title is placed under the track title after a blank
						// line.
						if (trackInfo.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + separator
									+ separator + trackInfo.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}
						String status;
						// Any non-zero status is shown as online.
						if (trackInfo.status != 0) {
							status = getString(com.talvalia.anna.tamer.hossny2018.R.string.metadata_status_online);
						} else {
							status = getString(com.talvalia.anna.tamer.hossny2018.R.string.metadata_status_offline);
						}
						trackInfoShoutcast = status + separator
								+ getString(com.talvalia.anna.tamer.hossny2018.R.string.metadata_current_listeners,
								trackInfo.currentListeners,
								trackInfo.uniqueListeners) + separator
								+ getString(com.talvalia.anna.tamer.hossny2018.R.string.metadata_peak_listeners,
								trackInfo.peakListeners) + separator
								+ getString(com.talvalia.anna.tamer.hossny2018.R.string.metadata_max_listeners,
								trackInfo.maxListeners) + separator
								+ getString(com.talvalia.anna.tamer.hossny2018.R.string.metadata_bitrate,
								trackInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blank for these results; only the title,
					// stream status and description sections can appear.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Stores the current playlist as the manager's playlist and asks it to save to the same JSON
	 * file that loads read; the reply arrives as PLAYLIST_SAVED.
	 */
	private void savePlaylist() {

		Intent svcIntent = new Intent(
				"com.talvalia.anna.tamer.hossny2018.Audio131261.PlaylistManager.action.SAVE", null,
				this, Audio131261_PlaylistManager.class);

		svcIntent.putExtra("com.talvalia.anna.tamer.hossny2018.PlaylistManager.extra.FILENAME",
				"Audio131261_playlist.json");
		Audio131261_PlaylistManager.setCurrentPlaylist( playlist );
		startService(svcIntent);
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it sets
	 * progressWhenReady so onCreateOptionsMenu shows it later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument; dismissing
	 * the dialog goes to cancelListener.
	 */
	private void showConfirmDialog(String msg,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setMessage( msg )
				.setPositiveButton( android.R.string.ok, listener ).setNegativeButton( android.R.string.cancel, listener ).setOnCancelListener( cancelListener ).create().show();
	}

}

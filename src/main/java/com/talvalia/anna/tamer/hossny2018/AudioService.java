/*
 * Plays a playlist's tracks with one MediaPlayer at a time. Commands arrive as start intents
 * handled in onStartCommand, while bound screens call the public methods directly. play() builds
 * and prepares a fresh player, onPrepared starts it, and onCompletion advances through the
 * playlist or stops the service. Every state change goes through setState, which mirrors it into
 * the playlist and broadcasts it; errors end in onError's ERROR broadcast, and all broadcasts are
 * limited to this app's package.
 */
package com.talvalia.anna.tamer.hossny2018;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The player: plays the tracks of a screen's playlist with a MediaPlayer, from the app's assets or from a file or
 * URL, and tells the screens what it does through its broadcasts. Screens bind it and start it with its actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    /**
     * Preparing covers the gap between prepareAsync and onPrepared, when the player exists but
     * cannot report its position or length.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.talvalia.anna.tamer.hossny2018.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    /** The track that a PLAY without a track index starts at. */
    public int startIndex;
    /**
     * Read only in setPlaylist, so setAutoPlay must come first for a new playlist to start on its
     * own.
     */
    private boolean autoPlay;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Null after release; set in play() and kept until stop, an error or destruction, and expected
     * to be present whenever the state is Playing or Paused.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through every branch and only returns
        // START_NOT_STICKY.
        String action = (intent != null ? intent.getAction() : null);
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", startIndex);
            // PLAY on the paused track's index resumes where it left off; any other index, or any
            // state other than Paused, restarts the chosen track from its beginning. Without a
            // playlist, PLAY does nothing.
            if (state == PlaybackState.Paused && playlist != null && index == playlist.currentIndex()) {
                resume();
            } else if (playlist != null) {
                playlist.setCurrentIndex(index);
                play();
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play();
            }
        } else if (ACTION_NEXT.equals(action)) {
            // A false return from previous() or advance() leaves the current track as it is.
            if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
                play();
            }
        }
        // With START_NOT_STICKY, a service killed by the system is not restarted until another
        // intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Sets the playlist to play; with auto-play on, its current track starts. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A playlist with no current item is stored but does not start.
        if (autoPlay && playlist != null && playlist.getCurrentItem() != null) {
            play();
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return hasTrack() && currentItem.hasUrl();
    }

    /** The now-playing text: the track's title, or its location where it has none. */
    public String getTrackTitle() {
        if (!hasTrack()) {
            return "";
        }
        return (currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri);
    }

    /** The position in the track in milliseconds, -1 when unknown. */
    public int getPosition() {
        // Preparing and Stopped return -1 without touching the player.
        return (state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1);
    }

    /** The track's length in milliseconds, -1 when unknown (as for a live stream). */
    public int getDuration() {
        return (state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getDuration() : -1);
    }

    public void seekTo(int position) {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    /** Prepares and plays the playlist's current track. */
    private void play() {
        // Releasing first keeps at most one MediaPlayer alive across track changes.
        release();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        sendBroadcast(broadcast("TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (currentItem.isAsset()) {
                // Asset tracks live under the playlist's folder: folder music and uri a.mp3 open
                // music/a.mp3, while an empty folder opens a.mp3 as it is.
                String path = (playlist.folder.length() > 0 ? playlist.folder + "/" : "") + currentItem.uri;
                // The descriptor is closed once setDataSource returns; the player keeps its own
                // hold on the data.
                try (AssetFileDescriptor asset = getAssets().openFd(path)) {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            setState(PlaybackState.Preparing);
            sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTrackTitle()));
            // Preparation continues off this thread and ends in onPrepared or onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure while setting the source takes the same path as a player error, so the
            // screens see one ERROR broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void resume() {
        // Needs a prepared player: it is reached from onPrepared, or from PLAY while Paused.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service; bound screens keep it alive until they unbind.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is mirrored into the playlist before the broadcast goes out.
            playlist.playerState = newState;
        }
        sendBroadcast(broadcast("STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem));
    }

    private Intent broadcast(String name) {
        return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        resume();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // At a track's natural end the playlist decides whether to move on; false stops playback
        // and ends the service.
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            play();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        AudioItem item = currentItem;
        release();
        setState(PlaybackState.Stopped);
        sendBroadcast(broadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, item.title)));
        // Returning true tells MediaPlayer the error is handled, so it does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // Reports where the seek landed, read from the player rather than taken from the requested
        // position.
        sendBroadcast(broadcast("POSITION_CHANGED")
                .putExtra(PREFIX + "extra.SEEK_POSITION", mediaPlayer.getCurrentPosition()));
    }
}

/*
 * Plays a playlist's tracks through one MediaPlayer at a time and reports every change by local
 * broadcast. onStartCommand turns the play, pause, stop, next and previous intents into playlist
 * index moves and private player calls. play builds a new player and sets Preparing; onPrepared
 * then moves to Playing, onCompletion advances or stops, and onError fails. setState copies each
 * state into the held playlist. The static instance and main-thread handler let playlist managers
 * hand loaded or expanded playlists to a running service.
 */
package com.mivorio.dev920356.app1061173;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. Clients bind to it for direct calls and send
 * it the play, pause, stop, previous and next intents; it tells them what it does through local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
  private static final String TAG = "AudioService";
  private static final String PREFIX = "com.mivorio.dev920356.app1061173.";
  private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
  private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
  private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
  private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
  private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
  static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";

  /** Names are sent in STATE_CHANGED broadcasts and stored, so they must not change. */
  public enum PlayerState { Preparing, Playing, Paused, Stopped }

  /**
   * Cleared in onDestroy only while it still points at this service, so an old instance cannot
   * unregister a newer one.
   */
  private static volatile AudioService instance;
  /**
   * The static hand-offs post here so that they touch the playlist on the main thread, as
   * onStartCommand does.
   */
  private static final Handler mainHandler = new Handler(Looper.getMainLooper());

  /** Where in the track the next play starts, in milliseconds. */
  public int startPosition;
  private boolean autoResume = true;
  private Playlist playlist;
  private MediaPlayer player;
  private PlayerState state = PlayerState.Stopped;
  private AudioItem currentItem;
  /**
   * True for every non-asset track. isStreaming pairs it with the state because stopping does not
   * clear it.
   */
  private boolean streaming;
  private LocalBroadcastManager broadcastManager;

  /** A manager has loaded a saved playlist: a service that holds no playlist takes it. */
  public static void onPlaylistLoaded(final Playlist loaded) {
    mainHandler.post(() -> {
      AudioService service = instance;
      // Only a missing or empty playlist is replaced, so a loaded copy never displaces one already
      // in use.
      if (service != null && loaded != null && (service.playlist == null || service.playlist.size() == 0)) {
        service.setPlaylist(loaded);
      }
    });
  }

  /**
   * A manager has expanded a playlist: a service that holds none, or an older copy of it, takes the
   * new one with its modes and the track it plays.
   */
  public static void onPlaylistExpanded(final Playlist expanded) {
    mainHandler.post(() -> {
      AudioService service = instance;
      // The shuffle and repeat modes and the playing track carry over, so expanding a playlist
      // keeps the user's choices and place.
      if (service != null && expanded != null && (service.playlist == null || service.playlist.isSamePlaylist(expanded))) {
        if (service.playlist != null) {
          expanded.shuffleMode = service.playlist.shuffleMode;
          expanded.repeatMode = service.playlist.repeatMode;
        }
        if (service.currentItem != null) {
          expanded.setCurrentIndex(expanded.indexOf(service.currentItem));
        }
        // setState only updates the held playlist, so the new one gets the current state here.
        expanded.playerState = service.state;
        service.setPlaylist(expanded);
      }
    });
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    instance = this;
  }

  @Override
  public void onDestroy() {
    if (instance == this) {
      instance = null;
    }
    releasePlayer();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The intent may be null. A null or unknown action matches no branch, and nothing happens.
    String action = (intent != null) ? intent.getAction() : null;
    if (ACTION_PLAY.equals(action)) {
      int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
      // Resumes only when paused and the request names no track or the current one. For example,
      // if paused on track 2, a PLAY for index 2 resumes, while a PLAY for index 4 starts track 4
      // afresh.
      if (state == PlayerState.Paused && playlist != null && (index < 0 || playlist.isCurrentIndex(index))) {
        resume();
      } else if (playlist != null) {
        playlist.setCurrentIndex(index);
        // When the requested index leaves no current item, a manual advance picks one before
        // playing.
        if (playlist.getCurrentItem() == null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        play();
      }
    } else if (ACTION_PAUSE.equals(action)) {
      pause();
    } else if (ACTION_STOP.equals(action)) {
      stop();
    } else if (ACTION_NEXT.equals(action)) {
      if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
        play();
      }
    } else if (ACTION_PREVIOUS.equals(action)) {
      if (playlist != null && playlist.previous()) {
        play();
      }
    }
    return START_NOT_STICKY;
  }

  /** Plays the playlist's current track from {@link #startPosition}. */
  private void play() {
    AudioItem item = playlist.getCurrentItem();
    if (item == null) {
      return;
    }
    // Each track gets a fresh MediaPlayer, and the previous one is released first so that only one
    // player exists.
    releasePlayer();
    currentItem = item;
    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    // Receivers get TRACK_CHANGED, then STATE_CHANGED with Preparing, then the new now-playing
    // text.
    broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
    setState(PlayerState.Preparing);
    broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    try {
      if (item.isAsset()) {
        streaming = false;
        // The asset path is the playlist folder joined with the item's uri. The descriptor may be
        // closed as soon as setDataSource returns.
        try (AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri)) {
          player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
      } else {
        streaming = true;
        player.setDataSource(item.uri);
      }
      // Returns at once; onPrepared or onError follows later.
      player.prepareAsync();
    } catch (IOException | RuntimeException e) {
      Log.w(TAG, "Unable to play " + item.uri, e);
      // Falls back to the uri when the exception has no message.
      fail(e.getMessage() != null ? e.getMessage() : item.uri);
    }
  }

  private void fail(String message) {
    // The player is released and the state set to Stopped before the ERROR broadcast.
    releasePlayer();
    setState(PlayerState.Stopped);
    broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
  }

  private void resume() {
    player.start();
    setState(PlayerState.Playing);
  }

  private void pause() {
    // Does nothing unless playing, so a PAUSE during Preparing is ignored.
    if (state == PlayerState.Playing) {
      player.pause();
      setState(PlayerState.Paused);
    }
  }

  private void stop() {
    // Does nothing when already stopped, so no duplicate STATE_CHANGED is sent.
    if (state != PlayerState.Stopped) {
      releasePlayer();
      setState(PlayerState.Stopped);
    }
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  private void setState(PlayerState newState) {
    state = newState;
    if (playlist != null) {
      playlist.playerState = newState;
    }
    // This service always reports player type 0.
    broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
        .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
  }

  private void broadcast(Intent intent) {
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    // A start position of 0 or less plays from the beginning.
    if (startPosition > 0) {
      mp.seekTo(startPosition);
    }
    mp.start();
    setState(PlayerState.Playing);
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    // If the playlist cannot advance, playback stops and the player is released.
    if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
      play();
    } else {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    fail(getNowPlayingText());
    // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
    return true;
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
  }

  /** Whether playback may start or resume by itself. */
  public void setAutoResume(boolean autoResume) {
    this.autoResume = autoResume;
  }

  public PlayerState getPlayerState() {
    return state;
  }

  public boolean isPlaying() {
    return state == PlayerState.Playing;
  }

  public boolean isPaused() {
    return state == PlayerState.Paused;
  }

  public boolean isStopped() {
    return state == PlayerState.Stopped;
  }

  public boolean isPreparing() {
    return state == PlayerState.Preparing;
  }

  /** Whether a track is loaded, so its duration and title are known. */
  public boolean isPrepared() {
    // Preparing is excluded because the player cannot yet report a position or duration.
    return state == PlayerState.Playing || state == PlayerState.Paused;
  }

  /** Whether the current track comes over the network. */
  public boolean isStreaming() {
    return streaming && state != PlayerState.Stopped;
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public String getNowPlayingText() {
    return (currentItem != null && currentItem.title != null) ? currentItem.title : "";
  }

  /** Position in the track in milliseconds, -1 when unknown. */
  public int getCurrentPosition() {
    // Guards against calling a player that is null or not yet prepared.
    return isPrepared() ? player.getCurrentPosition() : -1;
  }

  /** Length of the track in milliseconds, -1 when unknown. */
  public int getDuration() {
    return isPrepared() ? player.getDuration() : -1;
  }

  public void seekTo(int position) {
    if (isPrepared()) {
      player.seekTo(position);
      // POSITION_CHANGED is sent only when a seek actually happened.
      broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
    }
  }

  public void setRepeatMode(Playlist.RepeatMode mode) {
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
  }

  public Playlist.RepeatMode getRepeatMode() {
    // Falls back to OFF when there is no playlist. getShuffleMode likewise falls back to
    // SEQUENTIAL.
    return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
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

  public String getPreviousAction() {
    return ACTION_PREVIOUS;
  }

  public String getNextAction() {
    return ACTION_NEXT;
  }
}

/*
 * Robolectric tests of AudioService driven by its play, pause, stop, next, previous and seek
 * intents on a three-track asset playlist. Each intent is sent and the main looper run before
 * asserting. The states a test saw are read back in order from the STATE_CHANGED broadcasts. The
 * tests check the now-playing text, the playlist index, the repeat mode at the end of a track, and
 * the error broadcast for a source that cannot be opened.
 */
package com.mivorio.dev920356.app1061173;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  private static final String PREFIX = "com.mivorio.dev920356.app1061173.";
  private final Host.Broadcasts broadcasts = new Host.Broadcasts(PREFIX + "broadcast.STATE_CHANGED",
      PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED", PREFIX + "broadcast.POSITION_CHANGED", PREFIX + "broadcast.ERROR");
  private AudioService service;
  private Playlist playlist;

  @Before
  public void setUp() {
    // missing.mp3 at index 2 is the track the error test expects to fail to open.
    playlist = new Playlist.PlaylistExpander("Audio616574/test", "Test").setTracks(
        new String[] {"morning_bell.mp3", "sunrise.mp3", "missing.mp3"},
        new String[] {"Morning Bell", "Sunrise", "Missing"}, new String[] {"", "", ""},
        new String[] {"asset", "asset", "asset"}).build();
    service = Host.service(AudioService.class);
    service.setPlaylist(playlist);
  }

  /**
   * A negative index leaves the track-index extra out.
   */
  private void send(String action, int index) {
    Intent intent = new Intent(action, null, Host.app(), AudioService.class);
    if (index >= 0) {
      intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
    }
    Host.app().startService(intent);
    Host.runUntil(() -> true);
  }

  /**
   * States in the order they were broadcast, taken from every STATE_CHANGED intent received so
   * far.
   */
  private List<String> states() {
    List<String> states = new ArrayList<>();
    for (Intent i : broadcasts.received) {
      if (i.getAction().endsWith("STATE_CHANGED")) {
        states.add(i.getStringExtra(PREFIX + "extra.STATE"));
      }
    }
    return states;
  }

  @Test
  public void playWithTrackIndexPreparesAndPlaysThatTrack() {
    send(service.getPlayAction(), 1);
    assertEquals("[Preparing, Playing]", states().toString());
    assertEquals("Sunrise", broadcasts.last(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
        .getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
    assertEquals(1, playlist.getCurrentIndex());
    // 180000 ms is 3 minutes; the end-of-track test idles 181 seconds so that this track finishes.
    assertEquals(180000, service.getDuration());
    assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
  }

  @Test
  public void pausePlayStopNextPreviousAndSeek() {
    send(service.getPlayAction(), 0);
    send(service.getPauseAction(), -1);
    assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
    send(service.getPlayAction(), 0);
    // Playing after Paused resumes without another Preparing.
    assertEquals("[Preparing, Playing, Paused, Playing]", states().toString());
    service.seekTo(5000);
    Host.runUntil(() -> true);
    // The seek shows up both in the POSITION_CHANGED broadcast and in the position the service
    // reports.
    assertEquals(5000, broadcasts.last(PREFIX + "broadcast.POSITION_CHANGED").getIntExtra(PREFIX + "extra.SEEK_POSITION", 0));
    assertEquals(5000, service.getCurrentPosition());
    send(service.getNextAction(), -1);
    assertEquals("Sunrise", service.getNowPlayingText());
    send(service.getPreviousAction(), -1);
    assertEquals("Morning Bell", service.getNowPlayingText());
    assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
    send(service.getStopAction(), -1);
    assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
  }

  @Test
  public void endOfTrackMovesOnByRepeatMode() {
    playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    send(service.getPlayAction(), 1);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
    assertEquals(1, playlist.getCurrentIndex());
    assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
    // ONE_TRACK replays index 1, preparing it again, so the states repeat.
    assertEquals("[Preparing, Playing, Preparing, Playing]", states().toString());

    service.setRepeatMode(Playlist.RepeatMode.OFF);
    send(service.getPlayAction(), 0);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
    // With repeat OFF, the end of track 0 moves on to track 1, "Sunrise", and playback goes on.
    assertEquals("Sunrise", service.getNowPlayingText());
    assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
  }

  @Test
  public void sourceThatCannotBeOpenedBroadcastsError() {
    send(service.getPlayAction(), 2);
    assertNotNull(broadcasts.last(PREFIX + "broadcast.ERROR"));
    // A track that cannot be opened leaves the player Stopped after the ERROR broadcast.
    assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
  }
}

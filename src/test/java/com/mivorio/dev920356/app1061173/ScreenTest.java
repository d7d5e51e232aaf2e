/*
 * Abstract base for the screen tests. A subclass passes its activity class and its first asset's
 * tag values, and overrides showsTagTitle, blinksWhilePaused or assertMissingAssetInfo where its
 * screen differs. Each test opens the screen through Host.open, which binds the player and runs
 * until the list has rows. It then acts through clicks, menus and context menus, waits with
 * Host.runUntil, and checks views, toasts, dialogs, preferences and the player service. Tests that
 * need remote tracks first save a playlist that points at two local TestServers, which tearDown
 * closes.
 */
package com.mivorio.dev920356.app1061173;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every job a playlist screen offers, run through the screen as a person would, with the program's
 * own services fed by the host. Each screen's test extends this with its own data.
 */
public abstract class ScreenTest {
  static final String PREFIX = "com.mivorio.dev920356.app1061173.";

  private final Class<? extends Activity> screenClass;
  final String name;
  private final String[] assetTags;
  /**
   * Set only by savePlaylistWithRemoteTracks, together with noStatusServer.
   */
  private TestServer server;
  private TestServer noStatusServer;

  /** @param assetTags the first asset's file, then its ID3v1 title, artist, album and year. */
  ScreenTest(Class<? extends Activity> screenClass, String... assetTags) {
    this.screenClass = screenClass;
    // E.g. "Audio616574"; resource, file, title and broadcast names are built from it.
    this.name = screenClass.getSimpleName();
    this.assetTags = assetTags;
  }

  @After
  public void tearDown() {
    // Null when the test saved no remote playlist; both servers are set together, so one check
    // covers both.
    if (server != null) {
      server.close();
      noStatusServer.close();
    }
  }

  Activity open() {
    return Host.open(screenClass);
  }

  static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  static String title(Activity screen) {
    return text(screen.getWindow().getDecorView(), R.id.track_title);
  }

  static void click(Activity screen, int id) {
    screen.findViewById(id).performClick();
    // A single pass that delivers started services and idles the main looper.
    Host.runUntil(() -> true);
  }

  /**
   * E.g. the string array "Audio616574_track_titles".
   */
  static String[] array(String name, String kind) {
    return Host.app().getResources().getStringArray(
        Host.app().getResources().getIdentifier(name + "_track_" + kind, "array", Host.app().getPackageName()));
  }

  static String prefs(String key) {
    // Modes live in the preferences named PREFIX + "AudioActivity", whichever screen set them.
    return Host.app().getSharedPreferences(PREFIX + "AudioActivity", 0).getString(key, null);
  }

  /**
   * Saves a playlist for the screen to load as it opens: its first asset, a remote file and a
   * live stream served on 127.0.0.1, a stream without a status page and a file that cannot be
   * fetched.
   */
  void savePlaylistWithRemoteTracks() throws Exception {
    byte[] song;
    try (InputStream in = Host.app().getAssets().open("Audio619102/theme.mp3")) {
      // Sized by available(), and the assertion checks that one read filled the array.
      song = new byte[in.available()];
      assertEquals(song.length, in.read(song));
    }
    // Serves the song and a status page at "/7.html", whose comma list the assertions read back as
    // listeners 7 of 9, bitrate 96 and the song "Live Song".
    server = new TestServer().serve("/song.mp3", 200, "audio/mpeg", song)
        .serve("/7.html", 200, "text/html", "<html><body>7,1,20,50,9,96,Live Song</body></html>".getBytes());
    // Has no handlers registered, so its stream gets no status page.
    noStatusServer = new TestServer();
    // Same id form as the manager's own playlist, with no title.
    Playlist p = new Playlist.PlaylistExpander(name + "/playlist_1061173_920356_" + name.substring(5), null).setTracks(
        new String[] {assetTags[0], server.url("/song.mp3"), server.url("/live"), noStatusServer.url("/live"),
            "http://127.0.0.1:1/gone.mp3", "missing.mp3"},
        new String[] {"Asset", "Remote", "Live", "Quiet", "Gone", "Missing"},
        new String[] {"An asset", "A remote file", "A live stream", "No status page", "Not there", "No such asset"},
        new String[] {"asset", "url", "stream", "stream", "url", "asset"}).build();
    // Written under the screen's playlist file name, so the screen is expected to load this
    // playlist when it opens.
    new Playlist.PlaylistLoader(p).save(Host.app(), name + "_playlist.json");
  }

  /** Opens the track info of a row and returns the info dialog once it shows. */
  static Dialog trackInfo(Activity screen, int position) {
    Host.contextMenu(screen, position, R.string.audio_context_menu_track_info);
    // Waits for a showing AlertDialog, since the info dialog appears only after work on the
    // looper.
    Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    return ShadowDialog.getLatestDialog();
  }

  /** Closes the info dialog with its button, as a person would. */
  static void close(Activity screen, Dialog info) {
    ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Android prepares a managed dialog each time it shows; Robolectric only when it creates one.
    screen.removeDialog(2);
  }

  static String shown(Dialog dialog, int id) {
    View view = dialog.findViewById(id);
    // Null for a hidden field, so tests can assert that a value is not shown.
    return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
  }

  @Test
  public void opensWithItsPlaylistExpandedAndSaved() {
    Activity screen = open();
    String[] titles = array(name, "titles");
    // Expects the title from the string "<name>_activity_title".
    assertEquals(screen.getString(Host.app().getResources().getIdentifier(name + "_activity_title", "string",
        Host.app().getPackageName())), screen.getTitle().toString());
    // every entry but the feed, whose placeholder host cannot be reached
    assertEquals(titles.length - 1, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    assertEquals(titles[0], text(Host.row(screen, 0), R.id.row_title));
    assertTrue(Host.app().getFileStreamPath(name + "_playlist.json").exists());
    // Nothing plays yet: the play button shows and the title reads no_track.
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    assertEquals(screen.getString(R.string.no_track), title(screen));
  }

  @Test
  public void playOnAFreshScreenPlaysTheFirstRowOfThePlayOrder() {
    final Activity screen = open();
    // Play with no row chosen starts the first row of the play order.
    click(screen, R.id.play);
    Host.runUntil(() -> screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
    assertEquals(array(name, "titles")[0], title(screen));
  }

  @Test
  public void transportControlsDriveThePlayer() {
    final Activity screen = open();
    AudioService player = Host.service(AudioService.class);
    String[] titles = array(name, "titles");
    // Clicking row 1 starts it, and the pause button shows once playback runs.
    Host.row(screen, 1).performClick();
    Host.runUntil(() -> screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
    assertEquals(titles[1], title(screen));
    assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

    click(screen, R.id.pause);
    assertTrue(player.isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    click(screen, R.id.play);
    assertTrue(player.isPlaying());
    assertEquals(titles[1], player.getNowPlayingText());

    click(screen, R.id.next);
    assertEquals(titles[2], player.getNowPlayingText());
    click(screen, R.id.prev);
    assertEquals(titles[1], player.getNowPlayingText());

    SeekBar seekBar = screen.findViewById(R.id.seekbar);
    // Calls the listener as a user drag would; 65000 ms shows as "1:05".
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
    Host.runUntil(() -> true);
    assertEquals(65000, player.getCurrentPosition());
    assertEquals("1:05", text(screen.getWindow().getDecorView(), R.id.time_current));

    // Stop comes from the options menu.
    shadowOf(screen).clickMenuItem(R.id.stop);
    Host.runUntil(() -> player.isStopped());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void nextAndPreviousMoveTheHighlightWhileAnotherListPlays() {
    Activity screen = open();
    AudioService player = Host.service(AudioService.class);
    // The player holds another list, so next and prev only move this screen's highlight, and the
    // player stays stopped.
    player.setPlaylist(new Playlist.PlaylistExpander("Other/list", "Other").build());
    click(screen, R.id.next);
    click(screen, R.id.next);
    // Two nexts from no selection put the highlight on row 1.
    int highlight = ((ColorDrawable) Host.row(screen, 1).getBackground()).getColor();
    assertEquals(screen.getResources().getColor(R.color.current_track), highlight);
    click(screen, R.id.prev);
    // Prev moves the same highlight colour back to row 0.
    assertEquals(highlight, ((ColorDrawable) Host.row(screen, 0).getBackground()).getColor());
    assertTrue(player.isStopped());
  }

  @Test
  public void shuffleAndRepeatFromButtonsAndMenu() {
    Activity screen = open();
    // The shuffle indicator turns shuffle on, and the menu turns it off; both write PLAYLIST_MODE.
    click(screen, R.id.indicator_shuffle);
    assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
    shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
    assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));

    // Each press of the repeat indicator moves the mode on: one track, then all tracks. The menu
    // sets it back to OFF.
    click(screen, R.id.indicator_repeat);
    assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));
    assertEquals(R.drawable.ic_repeat_one_black_24dp,
        shadowOf(((ImageButton) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    click(screen, R.id.indicator_repeat);
    assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
    assertEquals("OFF", prefs("REPEAT_MODE"));
  }

  @Test
  public void shareFromMenuAndRow() {
    final Activity screen = open();
    String[] titles = array(name, "titles");
    Host.row(screen, 0).performClick();
    Host.runUntil(() -> Host.service(AudioService.class).isPlaying());
    shadowOf(screen).clickMenuItem(R.id.share);
    // The menu share uses the playing track's title.
    Intent share = shadowOf(Host.app()).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals(screen.getString(R.string.listening_to, titles[0]), share.getStringExtra(Intent.EXTRA_TEXT));

    // A share from the context menu of row 2 ends with that row's file entry.
    Host.contextMenu(screen, 2, R.string.audio_context_menu_share);
    share = shadowOf(Host.app()).getNextStartedActivity();
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT)
        .startsWith(screen.getString(R.string.listening_to, titles[2])));
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(array(name, "files")[2]));
  }

  @Test
  public void trackInfoOfAnAssetARemoteFileAndAStream() throws Exception {
    savePlaylistWithRemoteTracks();
    Activity screen = open();
    Dialog info = trackInfo(screen, 0);
    // When showsTagTitle is false, the track's own title is expected instead of the tag title.
    assertEquals(showsTagTitle() ? assetTags[1] : "Asset", shown(info, R.id.title_text));
    assertEquals(assetTags[2], shown(info, R.id.artist_text));
    assertEquals(assetTags[3], shown(info, R.id.album_text));
    assertEquals(assetTags[4], shown(info, R.id.year_text));
    close(screen, info);

    info = trackInfo(screen, 1);
    // The remote row serves the bytes of Audio619102/theme.mp3, so that file's tags are expected.
    assertEquals(showsTagTitle() ? "Theme" : "Remote", shown(info, R.id.title_text));
    assertEquals("Mivorio Podcasts", shown(info, R.id.artist_text));
    assertEquals("A remote file", shown(info, R.id.description_text));
    close(screen, info);

    info = trackInfo(screen, 2);
    // The live stream's title and station lines come from the status page.
    assertTrue(shown(info, R.id.title_text), shown(info, R.id.title_text).endsWith("Live Song"));
    String station = shown(info, R.id.shoutcast_text);
    assertTrue(station, station.startsWith(screen.getString(R.string.metadata_status_online)));
    assertTrue(station, station.contains(screen.getString(R.string.metadata_current_listeners, 7, 9)));
    assertTrue(station, station.contains(screen.getString(R.string.metadata_bitrate, 96)));
  }

  @Test
  public void trackInfoWithoutStatusPageOrTags() throws Exception {
    savePlaylistWithRemoteTracks();
    Activity screen = open();
    Dialog info = trackInfo(screen, 3);
    assertEquals("Quiet", shown(info, R.id.title_text));
    // Without a status page, the station field stays hidden.
    assertNull(shown(info, R.id.shoutcast_text));
    close(screen, info);

    info = trackInfo(screen, 4);
    // The fetch fails, so only the playlist's own title and description show.
    assertEquals("Gone", shown(info, R.id.title_text));
    assertNull(shown(info, R.id.artist_text));
    assertEquals("Not there", shown(info, R.id.description_text));
  }

  /** Whether the info dialog shows a file's tag title; otherwise it shows the track's own title. */
  boolean showsTagTitle() {
    return true;
  }

  /**
   * What the screen does when the asset of a track cannot be opened (row 5 of the saved
   * playlist): it shows the info dialog with the track's title and description.
   */
  void assertMissingAssetInfo(Activity screen) {
    // Default expectation; a subclass overrides it where its screen handles the missing asset
    // differently.
    Dialog info = ShadowDialog.getLatestDialog();
    assertEquals("Missing", shown(info, R.id.title_text));
    assertEquals("No such asset", shown(info, R.id.description_text));
    assertNull(shown(info, R.id.artist_text));
  }

  @Test
  public void trackInfoOfAMissingAsset() throws Exception {
    savePlaylistWithRemoteTracks();
    Activity screen = open();
    // Row 5 is the asset that cannot be opened.
    Host.contextMenu(screen, 5, R.string.audio_context_menu_track_info);
    Host.runUntil(() -> true);
    assertMissingAssetInfo(screen);
  }

  @Test
  public void trackInfoUnderWayOutlivesARecreatedScreen() {
    Activity screen = open();
    // the tag reader never finishes, so the progress dialog is still open when the screen goes
    ShadowPausedAsyncTask.overrideExecutor(task -> { });
    Host.contextMenu(screen, 0, R.string.audio_context_menu_track_info);
    Bundle state = new Bundle();
    // Saves state and destroys the screen, as happens when a screen is recreated.
    Host.lastScreen.saveInstanceState(state).pause().stop().destroy();
    // Restores the normal executor for the new screen.
    ShadowPausedAsyncTask.reset();
    Activity again = Robolectric.buildActivity(screenClass).create(state).start().get();
    // Android shows the open dialog again before the playlist is back; Robolectric restores none
    again.showDialog(3);
    Host.runUntil(() -> true);
    Dialog progress = shadowOf(again).getDialogById(3);
    // Null if the dialog was never created, and otherwise it must not be showing.
    assertTrue(progress == null || !progress.isShowing());
  }

  /** Whether the elapsed time blinks while paused; otherwise it blinks while not paused. */
  boolean blinksWhilePaused() {
    return true;
  }

  @Test
  public void closingTheScreenStopsTheBlinkingTime() {
    final Activity screen = open();
    // When the time blinks only while paused, a track is started and paused first.
    if (blinksWhilePaused()) {
      Host.row(screen, 0).performClick();
      Host.runUntil(() -> screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
      click(screen, R.id.pause);
    }
    View time = screen.findViewById(R.id.time_current);
    int shown = time.getVisibility();
    // 500 ms of main-looper time must toggle the time's visibility.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertNotEquals(shown, time.getVisibility());
    // After the screen is destroyed, the visibility must stay the same.
    Host.lastScreen.pause().stop().destroy();
    shown = time.getVisibility();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals(shown, time.getVisibility());
  }

  @Test
  public void soundsAreSetThroughThePermissionDialogs() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Settings writes are refused, so the screen must first ask through its dialog.
    Host.setCanWriteSettings(false);
    Activity screen = open();
    Host.contextMenu(screen, 1, R.string.audio_context_menu_alarm_sound);
    AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(screen.getString(R.string.write_settings_permission_request),
        ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
    ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Host.runUntil(() -> true);
    // The positive button opens the system settings screen for a result.
    Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

    Host.setCanWriteSettings(true);
    // With writing now allowed, the result leads to the storage permission request.
    shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
    shadowOf(Host.app()).grantPermissions(storage);
    screen.onRequestPermissionsResult(3, storage, new int[] {PackageManager.PERMISSION_GRANTED});
    // The granted result lets the alarm sound be set.
    Host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_ALARM) != null);

    // Both permissions are already held, so these two are set without dialogs.
    Host.contextMenu(screen, 0, R.string.audio_context_menu_notification_sound);
    Host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_NOTIFICATION) != null);
    Host.contextMenu(screen, 0, R.string.audio_context_menu_ringtone);
    Host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_RINGTONE) != null);
  }

  @Test
  public void aLiveStreamIsNotMadeASound() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    Host.setCanWriteSettings(true);
    // Both permissions are given up front, so only the live-stream check can refuse row 2.
    shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    savePlaylistWithRemoteTracks();
    Activity screen = open();
    Host.contextMenu(screen, 2, R.string.audio_context_menu_alarm_sound);
    assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
        ShadowToast.getTextOfLatestToast());
    // No service, download or otherwise, is started.
    assertNull(shadowOf(Host.app()).peekNextStartedService());
  }

  @Test
  public void refreshExpandsAndSavesAndTheNextOpenLoadsTheFile() {
    // Registered before open, so the first save is recorded.
    Host.Broadcasts broadcasts = new Host.Broadcasts(PREFIX + name + ".PlaylistManager.broadcast.PLAYLIST_SAVED",
        PREFIX + name + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
    final Activity screen = open();
    broadcasts.await(PREFIX + name + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcasts.received.clear();
    // Deleted so that the refresh must write the file again.
    Host.app().deleteFile(name + "_playlist.json");

    shadowOf(screen).clickMenuItem(R.id.refresh);
    View spinner = screen.findViewById(R.id.refresh_progress);
    assertNotNull(spinner);
    // The spinner shows while the refresh runs and hides once the save is done.
    assertTrue(spinner.isShown());
    broadcasts.await(PREFIX + name + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
    assertFalse(spinner.isShown());
    assertTrue(Host.app().getFileStreamPath(name + "_playlist.json").exists());

    // A refresh expands and saves but does not load.
    assertNull(broadcasts.last(PREFIX + name + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
    // A second open loads the saved file instead of expanding.
    open();
    assertNotNull(broadcasts.last(PREFIX + name + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
  }
}

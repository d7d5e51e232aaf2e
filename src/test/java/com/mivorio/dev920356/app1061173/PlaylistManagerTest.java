/*
 * Runs the same job checks against four per-screen playlist manager services. A Manager subclass
 * maps the test's calls onto one manager's static methods, whose names differ from manager to
 * manager. The base class builds the action, broadcast, file and resource names from the screen
 * name. Each job is started through the app, delivered by Host, and awaited through its local
 * broadcast. The tests cover expanding and saving, loading fresh, stale, missing and corrupt
 * files, saving, cancelling, and status checks read from shared preferences.
 */
package com.mivorio.dev920356.app1061173;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each job of the four playlist managers, run from their own intents with the screens' data. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Package prefix shared by every action, broadcast and preferences name below.
   */
  private static final String PREFIX = "com.mivorio.dev920356.app1061173.";
  /**
   * Extra keys carry no screen name, so all four managers read the same keys.
   */
  private static final String EXTRA = PREFIX + "PlaylistManager.extra.";

  /** One manager: its screen, and its own names for the static members. */
  abstract static class Manager {
    /**
     * The screen name, e.g. "Audio616574", used as the prefix for file, resource, action and
     * broadcast names.
     */
    final String screen;
    /**
     * The manager's service class, used for explicit intents and for reaching its worker looper.
     */
    final Class<? extends Service> cls;

    Manager(String screen, Class<? extends Service> cls) {
      this.screen = screen;
      this.cls = cls;
    }

    abstract void setCurrentPlaylist(Playlist p);

    abstract Playlist getCurrentPlaylist();

    /**
     * Expected true for both LOADING and EXPANDING stored status, whichever static method a
     * manager offers for it.
     */
    abstract boolean isLoading();

    abstract boolean isExpanding();

    /**
     * Expected true for both EXPANDING and SAVING stored status.
     */
    abstract boolean isSaving();

    /**
     * The status the manager keeps in its shared preferences.
     */
    abstract PlaylistStatus status();

    /**
     * E.g. "Audio616574_playlist.json" in the app's files folder, also sent as the FILENAME extra.
     */
    String file() {
      return screen + "_playlist.json";
    }

    /**
     * Resource id of an array such as "Audio616574_track_files"; getIdentifier gives 0 when there
     * is none.
     */
    int array(String name) {
      return Host.app().getResources().getIdentifier(screen + "_track_" + name, "array", Host.app().getPackageName());
    }

    /**
     * Explicit intent, e.g. action PREFIX + "Audio616574.PlaylistManager.action.EXPAND"; every job
     * carries the file name.
     */
    Intent intent(String action) {
      return new Intent(PREFIX + screen + ".PlaylistManager.action." + action, null, Host.app(), cls)
          .putExtra(EXTRA + "FILENAME", file());
    }

    /**
     * Broadcast names include the screen, so one manager's receiver never records another
     * manager's broadcasts.
     */
    String broadcast(String name) {
      return PREFIX + screen + ".PlaylistManager.broadcast." + name;
    }

    /**
     * Each call registers a new receiver, so each loop pass reads only its own manager's
     * broadcasts.
     */
    Host.Broadcasts broadcasts() {
      return new Host.Broadcasts(broadcast("PLAYLIST_LOADED"), broadcast("PLAYLIST_NOT_LOADED"),
          broadcast("PLAYLIST_EXPANDED"), broadcast("PLAYLIST_SAVED"), broadcast("ERROR"));
    }

    /** The empty playlist that the screen hands to its manager before an expansion. */
    Playlist pending() {
      // E.g. key "Audio616574/playlist_1061173_920356_616574"; substring(5) drops the leading
      // "Audio".
      Playlist.PlaylistExpander pending = new Playlist.PlaylistExpander(Host.app());
      pending.key = screen + "/playlist_1061173_920356_" + screen.substring(5);
      // Built with no tracks set.
      return pending.build();
    }

    Playlist expand(Host.Broadcasts broadcasts) {
      // The expansion works on the manager's current playlist, so that playlist is set first.
      setCurrentPlaylist(pending());
      // Passes all four track arrays, and SAVE_AFTER_EXPANDING makes the job end with a save.
      Host.app().startService(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
          .putExtra(EXTRA + "TITLES_RES_ID", array("titles")).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
          .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types")).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
      // PLAYLIST_SAVED is awaited, not EXPANDED, because the save comes after the expansion.
      broadcasts.await(broadcast("PLAYLIST_SAVED"));
      return getCurrentPlaylist();
    }
  }

  /**
   * Each test loops over all four managers in this order.
   */
  private static final Manager[] MANAGERS = {
      new Manager("Audio616574", Audio616574_PlaylistManager.class) {
        void setCurrentPlaylist(Playlist p) { Audio616574_PlaylistManager.setCurrentPlaylist(p); }
        Playlist getCurrentPlaylist() { return Audio616574_PlaylistManager.getCurrentPlaylist(); }
        boolean isLoading() { return Audio616574_PlaylistManager.isLoading(Host.app()); }
        boolean isExpanding() { return Audio616574_PlaylistManager.isExpanding(Host.app()); }
        boolean isSaving() { return Audio616574_PlaylistManager.isSaving(Host.app()); }
        PlaylistStatus status() { return Audio616574_PlaylistManager.loadStatus(Host.app()); }
      },
      new Manager("Audio619096", Audio619096_PlaylistManager.class) {
        void setCurrentPlaylist(Playlist p) { Audio619096_PlaylistManager.setCurrentPlaylist(p); }
        Playlist getCurrentPlaylist() { return Audio619096_PlaylistManager.getCurrentPlaylist(); }
        boolean isLoading() { return Audio619096_PlaylistManager.isLoading(Host.app()); }
        boolean isExpanding() { return Audio619096_PlaylistManager.isExpanding(Host.app()); }
        boolean isSaving() { return Audio619096_PlaylistManager.isSavingOrExpanding(Host.app()); }
        PlaylistStatus status() { return Audio619096_PlaylistManager.loadStatus(Host.app()); }
      },
      new Manager("Audio619098", Audio619098_PlaylistManager.class) {
        void setCurrentPlaylist(Playlist p) { Audio619098_PlaylistManager.setCurrentPlaylist(p); }
        Playlist getCurrentPlaylist() { return Audio619098_PlaylistManager.getCurrentPlaylist(); }
        boolean isLoading() { return Audio619098_PlaylistManager.isLoading(Host.app()); }
        boolean isExpanding() { return Audio619098_PlaylistManager.isExpanding(Host.app()); }
        boolean isSaving() { return Audio619098_PlaylistManager.isSaving(Host.app()); }
        PlaylistStatus status() { return Audio619098_PlaylistManager.readStatus(Host.app()); }
      },
      new Manager("Audio619102", Audio619102_PlaylistManager.class) {
        void setCurrentPlaylist(Playlist p) { Audio619102_PlaylistManager.setCurrentPlaylist(p); }
        Playlist getCurrentPlaylist() { return Audio619102_PlaylistManager.getCurrentPlaylist(); }
        boolean isLoading() { return Audio619102_PlaylistManager.isLoadingOrExpanding(Host.app()); }
        boolean isExpanding() { return Audio619102_PlaylistManager.isExpanding(Host.app()); }
        boolean isSaving() { return Audio619102_PlaylistManager.isSavingOrExpanding(Host.app()); }
        PlaylistStatus status() { return Audio619102_PlaylistManager.readStatus(Host.app()); }
      },
  };

  @Test
  public void expandBuildsTheScreensPlaylistAndSavesIt() {
    AudioService service = Host.service(AudioService.class);
    for (Manager m : MANAGERS) {
      Host.Broadcasts broadcasts = m.broadcasts();
      // The player holds the unexpanded playlist so that the check below can see it replaced.
      service.setPlaylist(m.pending());
      Playlist expanded = m.expand(broadcasts);
      // the player holding the unexpanded list takes the expanded one
      assertSame(m.screen, expanded, service.getPlaylist());
      assertEquals(m.screen + "/playlist_1061173_920356_" + m.screen.substring(5),
          broadcasts.last(m.broadcast("PLAYLIST_EXPANDED")).getStringExtra(EXTRA + "PLAYLIST_ID"));
      // every entry but the unreachable feed
      assertEquals(m.screen, Host.app().getResources().getStringArray(m.array("files")).length - 1, expanded.size());
      assertEquals(m.screen, expanded.folder);
      // The first entry is expected to be an asset track.
      assertTrue(expanded.getItem(0).isAsset());
      assertTrue(Host.app().getFileStreamPath(m.file()).exists());
      // Once the save is done, the stored status reads SAVED.
      assertEquals(PlaylistStatus.SAVED, m.status());
    }
  }

  @Test
  public void loadGivesAFreshPlaylistAndReportsStaleOrMissingOnes() throws Exception {
    AudioService service = Host.service(AudioService.class);
    for (Manager m : MANAGERS) {
      Host.Broadcasts broadcasts = m.broadcasts();
      // The expansion writes the file that the loads below read.
      Playlist expanded = m.expand(broadcasts);
      // Clearing both the manager and the player makes the load set them again.
      m.setCurrentPlaylist(null);
      service.setPlaylist(null);
      // A 60 s maximum age, well above the age of the file just written.
      Host.app().startService(m.intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
      broadcasts.await(m.broadcast("PLAYLIST_LOADED"));
      assertTrue(m.screen, m.getCurrentPlaylist().isEqualTo(expanded));
      // The player receives the loaded playlist later, hence the wait.
      Host.runUntil(() -> service.getPlaylist() != null);
      assertSame(m.getCurrentPlaylist(), service.getPlaylist());

      // After 5 ms the file is older than the 1 ms maximum age below, so the load reports STALE.
      Thread.sleep(5);
      Host.app().startService(m.intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
      assertEquals("STALE", broadcasts.await(m.broadcast("PLAYLIST_NOT_LOADED")).getStringExtra(EXTRA + "STATUS"));
      broadcasts.received.clear();
      // Without the file, a load with no maximum age is expected to report NOT_FOUND.
      Host.app().deleteFile(m.file());
      Host.app().startService(m.intent("LOAD"));
      assertEquals("NOT_FOUND", broadcasts.await(m.broadcast("PLAYLIST_NOT_LOADED")).getStringExtra(EXTRA + "STATUS"));

      broadcasts.received.clear();
      // Mode 0 is MODE_PRIVATE; text that is not a playlist makes the load report ERROR_LOADING.
      try (java.io.OutputStream out = Host.app().openFileOutput(m.file(), 0)) {
        out.write("not a playlist".getBytes());
      }
      Host.app().startService(m.intent("LOAD"));
      assertEquals("ERROR_LOADING", broadcasts.await(m.broadcast("PLAYLIST_NOT_LOADED")).getStringExtra(EXTRA + "STATUS"));
      // A failed load must not leave the loading status set.
      assertFalse(m.isLoading());
    }
  }

  @Test
  public void saveWritesTheCurrentPlaylistAndCancelStopsALoad() {
    for (Manager m : MANAGERS) {
      Host.Broadcasts broadcasts = m.broadcasts();
      Playlist p = m.pending();
      m.setCurrentPlaylist(p);
      Host.app().startService(m.intent("SAVE"));
      // The PLAYLIST_SAVED broadcast echoes the file name from the intent.
      assertEquals(m.file(), broadcasts.await(m.broadcast("PLAYLIST_SAVED")).getStringExtra(EXTRA + "FILENAME"));
      assertTrue(Host.app().getFileStreamPath(m.file()).exists());

      // A cancelled load must report CANCELLED_LOADING and send no PLAYLIST_LOADED.
      assertEquals("CANCELLED_LOADING", cancelled(m, broadcasts, m.intent("LOAD")));
      assertEquals(null, broadcasts.last(m.broadcast("PLAYLIST_LOADED")));
      // Sets the pending playlist again, because the expansion job works on the current playlist.
      m.setCurrentPlaylist(p);
      assertEquals("CANCELLED_EXPANDING", cancelled(m, broadcasts, m.intent("EXPAND")));
      assertEquals(null, broadcasts.last(m.broadcast("PLAYLIST_EXPANDED")));
    }
  }

  /** Sends a job and a CANCEL while the worker is held, so the CANCEL comes as the job starts. */
  private static String cancelled(Manager m, Host.Broadcasts broadcasts, Intent job) {
    // Cleared so that get(0) below is this job's first broadcast.
    broadcasts.received.clear();
    // The IntentService worker's looper, read by reflection; pausing it queues jobs without
    // running them.
    Looper worker = ReflectionHelpers.getField(Host.service(m.cls), "mServiceLooper");
    shadowOf(worker).pause();
    // Host.start calls onStartCommand directly, so both intents reach the service in order while
    // the worker is paused.
    Host.start(job);
    Host.start(m.intent("CANCEL"));
    // Unpausing and idling run the queued job, which by then starts after CANCEL has reached the
    // service.
    shadowOf(worker).unPause();
    shadowOf(worker).idle();
    broadcasts.await(m.broadcast("ERROR"));
    // the one error tells of the cancel
    return broadcasts.received.get(0).getStringExtra(EXTRA + "STATUS");
  }

  @Test
  public void staticChecksReadTheStoredStatus() {
    for (Manager m : MANAGERS) {
      // A fresh app has no stored status, so every check is false.
      assertFalse(m.isLoading() || m.isExpanding() || m.isSaving());
      for (PlaylistStatus s : new PlaylistStatus[] {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING}) {
        // Writes the status straight into the manager's preferences; commit is synchronous, so the
        // read below sees it.
        Host.app().getSharedPreferences(PREFIX + m.screen + ".PlaylistManager", 0).edit().putString("STATUS", s.name()).commit();
        assertEquals(s, m.status());
        // Expected table: LOADING gives loading only, EXPANDING gives all three checks, SAVING
        // gives saving only.
        assertEquals(m.screen + s, s != PlaylistStatus.SAVING, m.isLoading());
        assertEquals(s == PlaylistStatus.EXPANDING, m.isExpanding());
        assertEquals(s != PlaylistStatus.LOADING, m.isSaving());
      }
    }
  }
}

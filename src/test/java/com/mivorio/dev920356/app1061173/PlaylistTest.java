/*
 * Tests the Playlist model directly, without services. The tests cover expanding feeds served by a
 * TestServer, saving and loading through PlaylistLoader, moving between tracks under the repeat
 * and shuffle modes, spotting expandable resource arrays, and passing an AudioItem through a
 * Parcel. The playlist() helper builds one track per given type, using "t<i>.mp3" as its file,
 * title and description.
 */
package com.mivorio.dev920356.app1061173;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
  /**
   * An RSS feed with two items. The text "URL" in each enclosure is a placeholder that is replaced
   * at run time with the server's base address.
   */
  static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Shows</title>"
      + "<item><title>Show 1</title><description>First</description><enclosure url=\"URL/one.mp3\" type=\"audio/mpeg\"/></item>"
      + "<item><title>Show 2</title><description>Second</description><enclosure url=\"URL/two.mp3\" type=\"audio/mpeg\"/></item>"
      + "</channel></rss>";

  private static Playlist playlist(String... types) {
    String[] files = new String[types.length];
    for (int i = 0; i < types.length; i++) {
      files[i] = "t" + i + ".mp3";
    }
    // Id "Folder/list"; the tests expect the folder to be the part before the slash.
    return new Playlist.PlaylistExpander("Folder/list", "List").setTracks(files, files, files, types).build();
  }

  @Test
  public void expandingReplacesFeedsByTheirItems() throws Exception {
    try (TestServer server = new TestServer()) {
      // The enclosures point back at the same server, so the feed's items can be fetched.
      server.serve("/feed.xml", 200, "application/rss+xml", FEED.replace("URL", server.url("")).getBytes("UTF-8"));
      // Entries: an asset, a served feed, a feed path the server does not serve, and a stream.
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Folder/list", "List").setTracks(
          new String[] {"a.mp3", server.url("/feed.xml"), server.url("/missing.xml"), "http://radio.example.com:8000/"},
          new String[] {"A", "Feed", "Missing", "Radio"}, new String[] {"a", "f", "m", "r"},
          new String[] {"asset", "feed", "feed", "stream"});
      // Pending until build() runs the expansion.
      assertTrue(expander.isPending());
      Playlist p = expander.build();
      // 1 asset + 2 feed items + 0 from the missing feed + 1 stream = 4.
      assertEquals(4, p.size());
      assertEquals("Folder", p.folder);
      assertEquals("Folder/list", p.id);
      assertEquals("A", p.getItem(0).title);
      assertEquals("Show 1", p.getItem(1).title);
      assertEquals("Second", p.getItem(2).description);
      // Item 2 is the feed's second item, so its URI is its enclosure, /two.mp3.
      assertEquals(server.url("/two.mp3"), p.getItem(2).uri);
      assertTrue(p.getItem(2).isCacheable());
      assertTrue(p.getItem(3).type.isLiveStream());
      // After build, the expander is neither running nor cancelled.
      assertFalse(expander.isRunning() || expander.isCancelled());
    }
  }

  @Test
  public void saveThenLoadGivesAnEqualPlaylist() throws Exception {
    Playlist p = playlist("asset", "url", "stream");
    p.getItem(1).year = "2020";
    p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    p.setCurrentIndex(2);
    Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
    // Saves into the app's files folder.
    saver.save(Host.app(), "test.json");

    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    // Loading takes two steps: load reads the file, then read builds the Playlist.
    loader.load(Host.app(), "test.json");
    Playlist read = loader.read(Host.app());
    assertTrue(read.isEqualTo(p));
    assertNotSame(read, p);
    // The timestamp written on save comes back equal on load.
    assertEquals(saver.timestamp, loader.timestamp);
    assertEquals("2020", read.getItem(1).year);
    assertEquals("Folder", read.folder);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
    assertEquals(2, read.getCurrentIndex());

    Host.app().deleteFile("test.json");
    try {
      // A missing file is expected to make load throw FileNotFoundException.
      new Playlist.PlaylistLoader().load(Host.app(), "test.json");
      throw new AssertionError("loaded a missing file");
    } catch (java.io.FileNotFoundException expected) {
      // the managers report NOT_FOUND
    }
  }

  @Test
  public void nextAndPreviousFollowRepeatAndShuffleModes() {
    Playlist p = playlist("asset", "asset", "asset");
    p.setCurrentIndex(2);
    // With repeat off, a manual next from the last index fails and leaves the index at 2.
    assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
    assertEquals(2, p.getCurrentIndex());
    p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    // ONE_TRACK stays on track 2 after a completion, but still reports that playback moves on.
    assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
    assertEquals(2, p.getCurrentIndex());
    p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    // ALL_TRACKS wraps from 2 to 0, and previous wraps from 0 back to 2.
    assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
    assertEquals(0, p.getCurrentIndex());
    assertTrue(p.previous());
    assertEquals(2, p.getCurrentIndex());

    p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    p.repeatMode = Playlist.RepeatMode.OFF;
    // With repeat off, shuffled nexts must visit each index once and then return false; seen
    // catches repeats and gaps.
    p.shuffle();
    boolean[] seen = new boolean[3];
    seen[p.getCurrentIndex()] = true;
    while (p.next(Playlist.AdvanceReason.MANUAL)) {
      assertFalse(seen[p.getCurrentIndex()]);
      seen[p.getCurrentIndex()] = true;
    }
    assertTrue(seen[0] && seen[1] && seen[2]);
  }

  @Test
  public void onlyAFeedEntryMakesAPlaylistExpandable() {
    assertTrue(Playlist.isExpandable(Host.app(), R.array.Audio616574_track_types, R.array.Audio616574_track_files));
    // The titles array is passed in place of the types, so the check is expected to fail.
    assertFalse(Playlist.isExpandable(Host.app(), R.array.Audio616574_track_titles, R.array.Audio616574_track_files));
  }

  @Test
  public void audioItemSurvivesAParcel() {
    AudioItem item = new AudioItem("T", "D", "http://media.example.com/a.mp3", AudioItem.TrackType.URL);
    item.artist = "A";
    item.year = "2001";
    Parcel parcel = Parcel.obtain();
    item.writeToParcel(parcel, 0);
    // Rewinds the parcel before reading back what was written.
    parcel.setDataPosition(0);
    AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
    assertTrue(copy.isSameItem(item));
    assertEquals("T", copy.title);
    assertEquals("D", copy.description);
    assertEquals("A", copy.artist);
    assertEquals("2001", copy.year);
  }
}

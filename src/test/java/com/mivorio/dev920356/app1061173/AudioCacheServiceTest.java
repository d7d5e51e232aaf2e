/*
 * Robolectric tests of the audio cache. A local HTTP server serves a 4-byte song, and the tests
 * drive AudioCacheService through intents. They wait on its local broadcasts and check the cache's
 * items, paths, saved files and merges. A final test exercises AudioCacheMap directly for status
 * reports, merging and eviction. hits and hold/release let tests count requests and pause a
 * download halfway through.
 */
package com.mivorio.dev920356.app1061173;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  private static final String PREFIX = "com.mivorio.dev920356.app1061173.";
  private static final String FILE = "audio_cache.dat";
  private final Host.Broadcasts broadcasts = new Host.Broadcasts(PREFIX + "AudioCache.broadcast.DOWNLOADED",
      PREFIX + "AudioCache.broadcast.DOWNLOADING", PREFIX + "AudioCache.broadcast.SAVED",
      PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE", PREFIX + "AudioCache.broadcast.DELETED",
      PREFIX + "AudioCacheLoader.broadcast.LOADED", PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND",
      PREFIX + "AudioCacheUpdater.broadcast.SAVED");
  /**
   * Number of requests the server answered for /song.mp3.
   */
  private final AtomicInteger hits = new AtomicInteger();
  /**
   * Opened by a test to let a held response send its second half.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  /**
   * When set, the server stalls after the first two bytes until release opens, or for at most 10
   * seconds.
   */
  private boolean hold;
  private TestServer server;
  private String url;

  @Before
  public void setUp() throws Exception {
    // Sets the registered cache of each file name the tests use to null, so nothing registered
    // earlier is found under these names.
    for (String f : new String[] {FILE, "A.dat", "B.dat"}) {
      AudioCacheService.registerCache(f, null);
    }
    server = new TestServer().handle("/song.mp3", exchange -> {
      hits.incrementAndGet();
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      // The declared length 4 matches the two 2-byte writes, which is why a finished download must
      // be exactly 4 bytes long.
      exchange.sendResponseHeaders(200, 4);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(new byte[] {1, 2});
        // The flush pushes the first half to the client before any stall, so the service can
        // report DOWNLOADING while the rest is held back.
        out.flush();
        if (hold) {
          release.await(10, TimeUnit.SECONDS);
        }
        out.write(new byte[] {3, 4});
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    });
    url = server.url("/song.mp3");
  }

  @After
  public void tearDown() {
    server.close();
  }

  private static Intent action(String action) {
    return new Intent(Host.app(), AudioCacheService.class).setAction(PREFIX + "AudioCache.action." + action);
  }

  /**
   * Gets a service whose current cache file is FILE, starts one DOWNLOAD of the test URL and
   * returns once DOWNLOADED has been broadcast.
   */
  private AudioCacheService downloaded() {
    AudioCacheService service = Host.service(AudioCacheService.class);
    service.setCurrentFile(FILE);
    Host.app().startService(action("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", url));
    broadcasts.await(PREFIX + "AudioCache.broadcast.DOWNLOADED");
    return service;
  }

  @Test
  public void downloadIsCachedAndSaved() {
    AudioCacheService service = downloaded();
    assertTrue(service.isCached(url));
    assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
    File file = new File(service.getPath(url));
    // The cached file is named after the URL's last path segment inside the service's cache
    // directory.
    assertEquals(new File(service.getCacheDirectory(), "song.mp3"), file);
    assertEquals(4, file.length());
    assertEquals(file.getPath(), broadcasts.last(PREFIX + "AudioCache.broadcast.DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
    // After a download, the cache is written to FILE in the app's file storage and SAVED names it.
    assertEquals(FILE, broadcasts.await(PREFIX + "AudioCache.broadcast.SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
    assertTrue(Host.app().getFileStreamPath(FILE).length() > 0);
  }

  @Test
  public void cachedUrlIsNotFetchedAgainAndOfflineDownloadsNothing() {
    AudioCacheService service = downloaded();
    Host.app().startService(action("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", url));
    Intent already = broadcasts.await(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE");
    assertEquals(service.getPath(url), already.getStringExtra(PREFIX + "extra.TO_PATH"));
    // The second DOWNLOAD was answered from the cache, since the server still saw only one
    // request.
    assertEquals(1, hits.get());
    assertTrue(shadowOf(service).isForegroundStopped());

    ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network, a DOWNLOAD of a new URL must neither add an item nor start another
    // service.
    shadowOf(cm).setActiveNetworkInfo(null);
    String other = server.url("/other.mp3");
    Host.app().startService(action("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", other));
    Host.runUntil(() -> true);
    assertFalse(service.hasItem(other));
    assertNull(shadowOf(Host.app()).getNextStartedService());
  }

  @Test
  public void loadCacheInNewInstanceReadsTheSavedFile() {
    downloaded();
    broadcasts.await(PREFIX + "AudioCache.broadcast.SAVED");
    String path = Host.service(AudioCacheService.class).getPath(url);
    // Destroys the service and clears FILE's registration, so the new instance must read the cache
    // back from disk instead of reusing the old one.
    Host.destroy(AudioCacheService.class);
    AudioCacheService.registerCache(FILE, null);

    AudioCacheService service = Host.service(AudioCacheService.class);
    assertFalse(service.hasItem(url));
    Host.app().startService(action("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", FILE));
    broadcasts.await(PREFIX + "AudioCacheLoader.broadcast.LOADED");
    service.setCurrentFile(FILE);
    assertTrue(service.isCached(url));
    assertEquals(path, service.getPath(url));
  }

  @Test
  public void deleteRemovesTheFileAndClearsTheFlag() {
    AudioCacheService service = downloaded();
    File file = new File(service.getPath(url));
    Host.app().startService(action("DELETE").putExtra(PREFIX + "extra.FROM_URI", url));
    broadcasts.await(PREFIX + "AudioCache.broadcast.DELETED");
    assertFalse(file.exists());
    assertFalse(service.isCached(url));
    assertTrue(service.hasItem(url));
  }

  @Test
  public void downloadForAnotherPlaylistIsRecordedInItsFile() {
    // Holding the response keeps the download running while the current file is switched from
    // A.dat to B.dat.
    hold = true;
    AudioCacheService service = Host.service(AudioCacheService.class);
    service.setCurrentFile("A.dat");
    Host.app().startService(action("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", url));
    broadcasts.await(PREFIX + "AudioCache.broadcast.DOWNLOADING");
    service.setCurrentFile("B.dat");
    release.countDown();
    Intent saved = broadcasts.await(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
    // B.dat's cache never gains the item, though the download ends while it is current.
    assertFalse(service.hasItem(url));
    String path = saved.getStringExtra(AudioCacheUpdater.EXTRA_PATH);
    assertEquals(path, broadcasts.await(PREFIX + "AudioCache.broadcast.DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));

    // Clears A.dat's registration and loads A.dat fresh through AudioCacheLoader, to show the
    // finished download was written into A.dat.
    AudioCacheService.registerCache("A.dat", null);
    Host.app().startService(new Intent(Host.app(), AudioCacheLoader.class).putExtra(PREFIX + "extra.FILENAME", "A.dat"));
    Host.runUntil(() -> AudioCacheService.findCache("A.dat") != null);
    assertTrue(AudioCacheService.findCache("A.dat").isCached(url));
    assertEquals(path, AudioCacheService.findCache("A.dat").getPath(url));
  }

  @Test
  public void missingMergeFileIsFlaggedAndNotTriedAgain() {
    AudioCacheService service = Host.service(AudioCacheService.class);
    service.mergeFile("old.dat");
    Intent notFound = broadcasts.await(PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
    // The FILE_NOT_FOUND broadcast carries the merge-and-delete flag of the request that failed.
    assertTrue(notFound.getBooleanExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, false));
    // A second merge of the same missing file starts no service at all.
    service.mergeFile("old.dat");
    assertNull(shadowOf(Host.app()).getNextStartedService());
  }

  @Test
  public void mapReportsStatusChangesMergesAndEvicts() {
    List<String> changes = new ArrayList<>();
    List<String> deleted = new ArrayList<>();
    // Capacity 2, with a callback that records each key the map deletes.
    AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key));
    map.statusListener = (key, status) -> changes.add(key + "=" + status);
    map.setStatus("a", CacheItem.CacheState.QUEUED);
    map.setProgress("a", 10, CacheItem.CacheState.QUEUED);
    map.setProgress("a", 20, CacheItem.CacheState.DOWNLOADING);
    // The second setProgress keeps state QUEUED and is not reported; only real state changes reach
    // the listener.
    assertEquals("[a=QUEUED, a=DOWNLOADING]", changes.toString());
    assertEquals(CacheItem.CacheState.NONE, map.getStatus("unknown"));

    AudioCacheMap other = new AudioCacheMap(10, null);
    other.setCached("a", true);
    other.setPath("a", "/x/a.mp3");
    other.setPath("b", "/x/b.mp3");
    map.setPath("b", "/mine/b.mp3");
    map.merge(other);
    assertTrue(map.isCached("a"));
    // Merging takes a's cached flag from other but keeps this map's own path for b, and the
    // reverse lookup by path follows it.
    assertEquals("/mine/b.mp3", map.getPath("b"));
    assertEquals("b", map.getUrl("/mine/b.mp3"));

    // The map now holds a, b and c, one more than its capacity of 2; a is dropped and the deletion
    // callback gets "a".
    map.setCached("b", true);
    map.setStatus("c", CacheItem.CacheState.QUEUED);
    assertFalse(map.contains("a"));
    assertEquals("[a]", deleted.toString());
    assertNotNull(map.getItem("c"));
  }
}

/*
 * Tests the metadata loaders against local HTTP servers and bundled MP3 assets. Each task reports
 * through a callback that appends to results, and Host.runUntil drives execution until the
 * expected number of entries has arrived, so entry order shows callback order. Stream tests check
 * the parsed status page and the error codes; tag tests check ID3v1 fields from an asset, an
 * untagged file and the tail of a remote file.
 */
package com.mivorio.dev920356.app1061173;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
  private final List<Object> results = new ArrayList<>();

  private StreamMetadataTask.ItemCallback callback() {
    return new StreamMetadataTask.ItemCallback() {
      @Override
      public void onInfoReceived(ShoutcastInfo info) {
        results.add(info);
      }

      @Override
      public void onError(String url, int code) {
        // Errors are stored as the URL and the code joined by a space, so one string assertion
        // checks both.
        results.add(url + " " + code);
      }
    };
  }

  private TrackTags tags() {
    // Casts the first result, so this fails with ClassCastException if an error string or another
    // object arrived first.
    Host.runUntil(() -> !results.isEmpty());
    return (TrackTags) results.get(0);
  }

  @Test
  public void streamStatusPageGivesListenersAndSongTitle() throws Exception {
    // The server answers only under /7.html, so the info can only arrive if the task fetches that
    // page rather than the /stream URL it is handed.
    try (TestServer server = new TestServer().serve("/7.html", 200, "text/html",
        "<html><body>12,1,40,100,30,128,Artist - Song, live</body></html>".getBytes())) {
      new StreamMetadataTask(info -> results.add(info)).execute(server.url("/stream"));
      Host.runUntil(() -> !results.isEmpty());
      ShoutcastInfo info = (ShoutcastInfo) results.get(0);
      // The six leading comma fields map in order: 12 current listeners, status 1, peak 40, max
      // 100, unique 30, bitrate 128; the song title keeps everything after the sixth comma,
      // including its own comma.
      assertEquals(Arrays.asList(12, 1, 40, 100, 30, 128), Arrays.asList(info.currentListeners, info.status,
          info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
      assertEquals("Artist - Song, live", info.getSongTitle());
    }
  }

  @Test
  public void missingOrMalformedStatusPageGivesErrorThenEmpty() throws Exception {
    try (TestServer missing = new TestServer(); TestServer other = new TestServer()
        .serve("/7.html", 200, "text/html", "<html><body>Icecast</body></html>".getBytes())) {
      new StreamMetadataTask(callback()).execute(missing.url("/stream"));
      // An error is followed by a second callback with the shared empty info, hence the wait for
      // two entries: -1 where no page exists, -3 where the page lacks the fields.
      Host.runUntil(() -> results.size() == 2);
      assertEquals(missing.url("/stream") + " -1", results.get(0));
      assertSame(ShoutcastInfo.empty(), results.get(1));

      results.clear();
      new StreamMetadataTask(callback()).execute(other.url("/"));
      Host.runUntil(() -> results.size() == 2);
      assertEquals(other.url("/") + " -3", results.get(0));
      assertSame(ShoutcastInfo.empty(), results.get(1));
    }
  }

  @Test
  public void assetGivesItsId3v1Tags() throws Exception {
    AssetFileDescriptor afd = Host.app().getAssets().openFd("Audio616574/morning_bell.mp3");
    new AssetInfoLoader(results::add).execute(afd);
    TrackTags tags = tags();
    assertEquals(Arrays.asList("Morning Bell", "Mivorio Ensemble", "Morning Sessions", "2019"),
        Arrays.asList(tags.title, tags.artist, tags.album, tags.year));

    results.clear();
    File untagged = File.createTempFile("untagged", ".mp3");
    // Three hundred zero bytes have no TAG marker in their last 128, so no ID3v1 fields are found.
    Files.write(untagged.toPath(), new byte[300]);
    afd = new AssetFileDescriptor(ParcelFileDescriptor.open(untagged, ParcelFileDescriptor.MODE_READ_ONLY), 0, 300);
    new AssetInfoLoader(results::add).execute(afd);
    tags = tags();
    assertNull(tags.title);
    assertNull(tags.year);
  }

  @Test
  public void remoteFileGivesTheTagOfItsLastBytes() throws Exception {
    byte[] file;
    try (InputStream in = Host.app().getAssets().open("Audio619102/theme.mp3")) {
      file = new byte[in.available()];
      assertEquals(file.length, in.read(file));
    }
    List<String> ranges = new ArrayList<>();
    try (TestServer server = new TestServer()) {
      server.handle("/theme.mp3", exchange -> {
        ranges.add(exchange.getRequestHeaders().getFirst("Range"));
        // Answers every request with the last 128 bytes and a matching Content-Range, such as
        // bytes 9872-9999/10000 for a 10000-byte file.
        exchange.getResponseHeaders().set("Content-Range", "bytes " + (file.length - 128) + "-" + (file.length - 1) + "/" + file.length);
        TestServer.send(exchange, 206, "audio/mpeg", Arrays.copyOfRange(file, file.length - 128, file.length));
      });
      new RemoteMetadataTask(results::add).execute(server.url("/theme.mp3"));
      TrackTags tags = tags();
      // bytes=-128 is a suffix range for the final 128 bytes, the size of an ID3v1 tag.
      assertEquals("bytes=-128", ranges.get(0));
      assertEquals(Arrays.asList("Theme", "Mivorio Podcasts", "Podcasts", "2022"),
          Arrays.asList(tags.title, tags.artist, tags.album, tags.year));
    }
  }
}

/*
 * Tests the download service under Robolectric. Each test starts the service with an intent from
 * download() and serves bodies from a local TestServer. The broadcasts field records the service's
 * local broadcasts, and await runs Host's looper until the expected one arrives. The tests cover a
 * finished download with progress, a target that is a folder, a cancel in mid-transfer, a refused
 * MIME type and a missing path, and Glide's decode format.
 */
package com.mivorio.dev920356.app1061173;

import android.content.Intent;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
  /**
   * Registered when the test instance is built, so it records from the start of each test.
   * Host.app() drops the old LocalBroadcastManager whenever the application changes, so a receiver
   * from an earlier test never sees these broadcasts.
   */
  private final Host.Broadcasts broadcasts = new Host.Broadcasts(FileDownloader.BROADCAST_DOWNLOADING,
      FileDownloader.BROADCAST_PROGRESS, FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR,
      FileDownloader.BROADCAST_CANCELLED);

  /**
   * A null target leaves the path extra null, which the third test uses to reach the
   * invalid-parameters error.
   */
  private static Intent download(String url, File to) {
    return new Intent(Host.app(), FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, url)
        .putExtra(FileDownloader.EXTRA_TO_PATH, to == null ? null : to.getPath());
  }

  @Test
  public void downloadsIntoFileWithProgress() throws Exception {
    // 3145728 bytes of one value, so the written file can be compared byte for byte with the body.
    byte[] body = new byte[3 * 1024 * 1024];
    Arrays.fill(body, (byte) 7);
    try (TestServer server = new TestServer().serve("/a.mp3", 200, "audio/mpeg", body)) {
      File to = new File(Host.app().getCacheDir(), "a.mp3");
      Host.app().startService(download(server.url("/a.mp3"), to));
      Intent done = broadcasts.await(FileDownloader.BROADCAST_DOWNLOADED);
      assertEquals(to.getAbsolutePath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
      assertEquals(server.url("/a.mp3"), done.getStringExtra(FileDownloader.EXTRA_FROM_URI));
      assertNotNull(broadcasts.last(FileDownloader.BROADCAST_DOWNLOADING));
      Intent progress = broadcasts.last(FileDownloader.BROADCAST_PROGRESS);
      assertEquals(body.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
      // The last progress broadcast is expected near 2097152 bytes, give or take 8192, rather than
      // at the full 3145728, so the test expects progress reports to stop short of the final
      // chunk.
      assertEquals(2 * 1024 * 1024, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0), 8192);
      assertArrayEquals(body, java.nio.file.Files.readAllBytes(to.toPath()));

      // into a folder: the file is named after the address
      to.delete();
      // Cleared so that await below cannot return the first download's DOWNLOADED broadcast.
      broadcasts.received.clear();
      // The cache folder is given as the target, and the expected path is cacheDir/a.mp3, the last
      // segment of the URL.
      Host.app().startService(download(server.url("/a.mp3"), Host.app().getCacheDir()));
      assertEquals(to.getAbsolutePath(), broadcasts.await(FileDownloader.BROADCAST_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_TO_PATH));
    }
  }

  @Test
  public void cancelStopsTheRunningDownload() throws Exception {
    // Holds the handler after the first 1 MiB, so the download is still running when CANCEL
    // arrives.
    CountDownLatch cancelled = new CountDownLatch(1);
    try (TestServer server = new TestServer()) {
      server.handle("/big.mp3", exchange -> {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        // Declares 8 MiB, so the client keeps waiting for more after the first write.
        exchange.sendResponseHeaders(200, 8 * 1024 * 1024);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(new byte[1024 * 1024]);
          out.flush();
          // Waits at most 10 s. If the latch is never released, the rest of the body is still
          // written.
          cancelled.await(10, TimeUnit.SECONDS);
          out.write(new byte[7 * 1024 * 1024]);
        } catch (Exception e) {
          // the client went away
        }
      });
      File to = new File(Host.app().getCacheDir(), "big.mp3");
      Host.app().startService(download(server.url("/big.mp3"), to));
      broadcasts.await(FileDownloader.BROADCAST_DOWNLOADING);
      // The CANCEL intent names the download by the same source URL that started it.
      Host.app().startService(new Intent(Host.app(), FileDownloader.class)
          .setAction("com.mivorio.dev920356.app1061173.FileDownloader.action.CANCEL")
          .putExtra(FileDownloader.EXTRA_FROM_URI, server.url("/big.mp3")));
      // Runs the CANCEL start command now, before the latch lets the server send the rest of the
      // body.
      Host.deliver();
      cancelled.countDown();
      broadcasts.await(FileDownloader.BROADCAST_CANCELLED);
      // Gives the worker thread time to finish, and the following pass drains the looper, so a
      // late DOWNLOADED or ERROR would be recorded before the assertions.
      Thread.sleep(200);
      Host.runUntil(() -> true);
      assertNull(broadcasts.last(FileDownloader.BROADCAST_DOWNLOADED));
      assertNull(broadcasts.last(FileDownloader.BROADCAST_ERROR));
      // The partly written target must be gone after a cancel.
      assertFalse(to.exists());
    }
  }

  @Test
  public void unacceptableTypeOrMissingPathEndsInError() throws Exception {
    try (TestServer server = new TestServer().serve("/page", 200, "text/html; charset=utf-8", "<html/>".getBytes())) {
      File to = new File(Host.app().getCacheDir(), "page.mp3");
      // The server's type carries a charset parameter while the refused list holds the bare type,
      // so a match is expected despite the parameter.
      Host.app().startService(download(server.url("/page"), to)
          .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html"))));
      broadcasts.await(FileDownloader.BROADCAST_ERROR);
      assertFalse(to.exists());
      // No leftover temporary ".part" file either.
      assertFalse(new File(to.getPath() + ".part").exists());
      broadcasts.received.clear();

      Host.app().startService(download(server.url("/page"), null));
      Intent error = broadcasts.await(FileDownloader.BROADCAST_ERROR);
      assertEquals(Host.app().getString(R.string.error_invalid_parameters),
          error.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
      // The error is expected before any DOWNLOADING broadcast.
      assertNull(broadcasts.last(FileDownloader.BROADCAST_DOWNLOADING));
    }
  }

  @Test
  public void glideAppliesGlideConfiguration() {
    Glide glide = Glide.get(Host.app());
    // Reads Glide's private field by reflection and expects the app's Glide configuration to have
    // set PREFER_ARGB_8888.
    assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
  }
}

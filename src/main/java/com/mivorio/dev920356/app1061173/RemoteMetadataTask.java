/*
 * Fetches the tail of a remote audio file over HTTP on a background thread and turns it into track
 * tags, which go to the listener once the task finishes. A failed request still delivers tags, all
 * null, because fromId3v1 rejects a tag shorter than 128 bytes.
 */
package com.mivorio.dev920356.app1061173;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the ID3v1 tag of a remote file, asking only for its last 128 bytes.
 */
public final class RemoteMetadataTask extends InfoLoadTask<String, TrackTags> {
  private final TrackInfoListener listener;

  public RemoteMetadataTask(TrackInfoListener listener) {
    this.listener = listener;
  }

  @Override
  protected TrackTags doInBackground(String... uris) {
    byte[] tag = new byte[TrackTags.ID3V1_LENGTH];
    int read = 0;
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(uris[0]).openConnection();
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      // A suffix range "bytes=-128" asks for the final 128 bytes only.
      connection.setRequestProperty("Range", "bytes=-" + tag.length);
      try (InputStream in = connection.getInputStream()) {
        // A server that ignores the range sends the whole file: its last 128 bytes are kept.
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
          // Keeps the newest bytes read so far that still fit next to this chunk; with read 100
          // and n 50, keep is 78, so tag bytes 22 to 99 move to the front and the 50 new bytes
          // fill 78 to 127, giving read 128.
          int keep = Math.max(0, Math.min(read, tag.length - n));
          System.arraycopy(tag, read - keep, tag, 0, keep);
          // A chunk of 128 bytes or more replaces the window, keep being 0, and only its last 128
          // bytes are taken.
          int take = Math.min(n, tag.length);
          System.arraycopy(buffer, n - take, tag, keep, take);
          read = keep + take;
        }
      } finally {
        connection.disconnect();
      }
    } catch (IOException e) {
      Log.w("RemoteMetadataTask", "Unable to read the tag of " + uris[0], e);
    }
    // After an IOException, read counts only the bytes got before the failure.
    return TrackTags.fromId3v1(tag, read);
  }

  @Override
  protected void onPostExecute(TrackTags tags) {
    listener.onTrackInfo(tags);
  }
}

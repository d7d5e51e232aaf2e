package com.mivorio.dev920356.app1061173;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HTTP, reporting progress to a {@link Listener}.
 */
public final class DownloadHelper {
  /** Receives the size and the progress of a download, and may cancel it. */
  public interface Listener {
    /** @return how many bytes to read between two {@link #onProgress} calls. */
    int getProgressStep();

    /**
     * @param  bytes bytes read so far.
     * @return {@code true} to cancel the download.
     */
    boolean onProgress(long bytes);

    void setTotalBytes(long estimatedSize);
  }

  private DownloadHelper() {
  }

  /**
   * Downloads {@code uri} into {@code destination}. The data goes to a temporary file beside it
   * that is renamed when complete, so a failed or cancelled download leaves no partial file.
   * A cancel returns normally; a failure throws.
   */
  public static void download(String uri, File destination, String acceptHeader, Collection<String> unacceptableMime,
                              Listener listener) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
    File temp = new File(destination.getPath() + ".part");
    try {
      if (acceptHeader != null) {
        connection.setRequestProperty("Accept", acceptHeader);
      }
      int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + code + " for " + uri);
      }
      String type = connection.getContentType();
      if ((type != null) && (unacceptableMime != null)) {
        String mime = type.split(";")[0].trim();
        if (unacceptableMime.contains(mime)) {
          throw new IOException("Unacceptable content type " + mime + " for " + uri);
        }
      }
      listener.setTotalBytes(connection.getContentLength());
      File parent = destination.getParentFile();
      if (parent != null) {
        parent.mkdirs();
      }
      boolean cancelled = false;
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(temp);
      try {
        byte[] buffer = new byte[8192];
        long total = 0;
        long nextReport = listener.getProgressStep();
        int n;
        while ((n = in.read(buffer)) != -1) {
          out.write(buffer, 0, n);
          total += n;
          if (total >= nextReport) {
            nextReport = total + listener.getProgressStep();
            if (listener.onProgress(total)) {
              cancelled = true;
              break;
            }
          }
        }
      } finally {
        out.close();
        in.close();
      }
      if (cancelled) {
        return;
      }
      if (destination.exists() && !destination.delete() || !temp.renameTo(destination)) {
        throw new IOException("Unable to write " + destination);
      }
    } finally {
      temp.delete();
      connection.disconnect();
    }
  }
}

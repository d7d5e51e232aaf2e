package com.mivorio.dev920356.app1061173;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Asks a SHOUTcast stream's server for its /7.html status page. Every lookup delivers a result,
 * {@link ShoutcastInfo#empty()} when it failed; an item callback is first told the error code.
 */
public final class StreamMetadataTask extends InfoLoadTask<String, ShoutcastInfo> {
  /** No usable status page: a bad URL, or an HTTP status other than 200. */
  static final int ERROR_NO_PAGE = -1;
  /** The page could not be read: an I/O failure that may pass. */
  static final int ERROR_IO = -2;
  /** The page is not in the status line's form. */
  static final int ERROR_FORMAT = -3;

  public interface Listener {
    void onResult(ShoutcastInfo info);
  }

  public interface ItemCallback {
    void onInfoReceived(ShoutcastInfo info);

    /** @param url the URL given to execute; code one of -1, -2, -3. */
    void onError(String url, int code);
  }

  private final Listener listener;
  private final ItemCallback callback;
  private String url;
  private int error;

  public StreamMetadataTask(Listener listener) {
    this.listener = listener;
    this.callback = null;
  }

  public StreamMetadataTask(ItemCallback callback) {
    this.listener = null;
    this.callback = callback;
  }

  @Override
  protected ShoutcastInfo doInBackground(String... urls) {
    url = urls[0];
    HttpURLConnection connection = null;
    try {
      URL stream = new URL(url);
      connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      // A SHOUTcast v1 server shows its HTML pages only to browsers.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        error = ERROR_NO_PAGE;
        return ShoutcastInfo.empty();
      }
      ByteArrayOutputStream page = new ByteArrayOutputStream();
      try (InputStream in = connection.getInputStream()) {
        byte[] buffer = new byte[4096];
        for (int n; page.size() < 8192 && (n = in.read(buffer)) > 0; ) {
          page.write(buffer, 0, n);
        }
      }
      ShoutcastInfo info = ShoutcastInfo.parse(page.toString("ISO-8859-1"));
      if (info == null) {
        error = ERROR_FORMAT;
        return ShoutcastInfo.empty();
      }
      return info;
    } catch (MalformedURLException | ClassCastException e) {
      error = ERROR_NO_PAGE;
    } catch (IOException e) {
      error = ERROR_IO;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
    return ShoutcastInfo.empty();
  }

  @Override
  protected void onPostExecute(ShoutcastInfo info) {
    if (callback != null) {
      if (error != 0) {
        callback.onError(url, error);
      }
      callback.onInfoReceived(info);
    } else {
      listener.onResult(info);
    }
  }
}

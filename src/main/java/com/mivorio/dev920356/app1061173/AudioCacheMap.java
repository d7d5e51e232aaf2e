package com.mivorio.dev920356.app1061173;

import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one playlist, by url, with at most {@code maxEntries} kept: the least
 * recently used entry beyond that is dropped and its file deleted. Used from the main thread and
 * from the loader, saver and updater threads, so every member is synchronized.
 */
public class AudioCacheMap {
  /** Told when the file of an entry was deleted, or could not be. */
  public interface DeleteListener {
    void onFileDeleted(String key, String path, boolean success);
  }

  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  /** Where downloads are stored; set by the service that uses the cache. */
  static String cacheDirectory = "";

  public volatile PlaylistLoadTask.StatusListener statusListener;
  public volatile DeleteListener deleteListener;
  private final Map<String, CacheItem> items;

  public AudioCacheMap(final int maxEntries, DeleteListener listener) {
    deleteListener = listener;
    items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        if (size() <= maxEntries) {
          return false;
        }
        CacheItem item = eldest.getValue();
        if (item.cached && item.fileName.length() > 0) {
          boolean success = new File(item.fileName).delete();
          DeleteListener l = deleteListener;
          if (l != null) {
            l.onFileDeleted(eldest.getKey(), item.fileName, success);
          }
        }
        return true;
      }
    };
  }

  private CacheItem item(String url) {
    CacheItem item = items.get(url);
    if (item == null) {
      item = new CacheItem(url);
      items.put(url, item);
    }
    return item;
  }

  /** Copies the other map's entries into this one; an entry here is kept unless the other one is cached and it is not. */
  public synchronized void merge(AudioCacheMap other) {
    for (CacheItem item : other.snapshot()) {
      CacheItem mine = items.get(item.url);
      if (mine == null || (item.cached && !mine.cached)) {
        items.put(item.url, item);
      }
    }
  }

  private synchronized List<CacheItem> snapshot() {
    return new ArrayList<>(items.values());
  }

  public synchronized boolean contains(String url) {
    return items.containsKey(url);
  }

  public synchronized CacheItem getItem(String url) {
    CacheItem item = items.get(url);
    return (item != null) ? item : CacheItem.empty();
  }

  public synchronized boolean isCached(String url) {
    CacheItem item = items.get(url);
    return item != null && item.cached;
  }

  public synchronized void setCached(String url, boolean cached) {
    item(url).cached = cached;
  }

  public synchronized CacheItem.CacheState getStatus(String url) {
    return getItem(url).state;
  }

  public void setStatus(String url, CacheItem.CacheState status) {
    CacheItem.CacheState old;
    synchronized (this) {
      CacheItem item = item(url);
      old = item.state;
      item.state = status;
    }
    PlaylistLoadTask.StatusListener l = statusListener;
    if (l != null && old != status) {
      l.onStatusChanged(url, status);
    }
  }

  public void setProgress(String url, int progress, CacheItem.CacheState status) {
    synchronized (this) {
      item(url).progress = progress;
    }
    setStatus(url, status);
  }

  public synchronized void setLength(String url, int length) {
    item(url).length = length;
  }

  public synchronized void setPlaybackPosition(String url, int position) {
    item(url).position = position;
  }

  public synchronized String getPath(String url) {
    return getItem(url).fileName;
  }

  public synchronized void setPath(String url, String path) {
    item(url).fileName = path;
  }

  public synchronized String getUrl(String path) {
    for (CacheItem item : items.values()) {
      if (item.fileName.equals(path)) {
        return item.url;
      }
    }
    return "";
  }

  public String getCacheDirectory() {
    return cacheDirectory;
  }

  /** A path in the cache directory, named after the url, that no file or entry uses yet. */
  public synchronized String createPath(String url) {
    String name = URLUtil.guessFileName(url, null, null);
    File f = new File(getCacheDirectory(), name);
    for (int n = 1; f.exists() || getUrl(f.getPath()).length() > 0; n++) {
      f = new File(getCacheDirectory(), n + "_" + name);
    }
    return f.getPath();
  }

  /** Writes the entries, one line each: url, path, cached, state, length, progress, position. */
  public void writeTo(OutputStream out) throws IOException {
    Writer w = new OutputStreamWriter(out, "UTF-8");
    for (CacheItem i : snapshot()) {
      w.write(i.url + '\t' + i.fileName + '\t' + i.cached + '\t' + i.state.name() + '\t' + i.length + '\t' + i.progress
          + '\t' + i.position + '\n');
    }
    w.flush();
  }

  /** Reads entries written by {@link #writeTo}. */
  public synchronized void readFrom(InputStream in) throws IOException {
    BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
    String line;
    while ((line = r.readLine()) != null) {
      String[] f = line.split("\t", -1);
      if (f.length == 7) {
        CacheItem i = item(f[0]);
        i.fileName = f[1];
        i.cached = Boolean.parseBoolean(f[2]);
        i.state = CacheItem.CacheState.valueOf(f[3]);
        i.length = Integer.parseInt(f[4]);
        i.progress = Integer.parseInt(f[5]);
        i.position = Integer.parseInt(f[6]);
      }
    }
  }
}

package com.mivorio.dev920356.app1061173;

/**
 * One entry of an {@link AudioCacheMap}: a remote track and the local file it is cached in.
 */
public class CacheItem {
  public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

  public String url;
  public CacheState state = CacheState.NONE;
  public boolean cached;
  public String fileName = "";
  public int length;
  public int progress;
  public int position;

  public CacheItem(String url) {
    this.url = url;
  }

  public static CacheItem empty() {
    return new CacheItem("");
  }
}

package com.mivorio.dev920356.app1061173;

/**
 * Marks a part that loads playlist caches and reports the status of their items.
 */
public interface PlaylistLoadTask {
  /** Told of every status change of a cache item. */
  interface StatusListener {
    void onStatusChanged(String file, CacheItem.CacheState status);
  }
}

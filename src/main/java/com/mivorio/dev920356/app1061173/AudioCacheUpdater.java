package com.mivorio.dev920356.app1061173;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in the cache of a playlist that is not the current one, and saves
 * that cache. Started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
  static final String EXTRA_KEY = "com.mivorio.dev920356.app1061173.extra.KEY";
  static final String EXTRA_PATH = "com.mivorio.dev920356.app1061173.extra.PATH";

  private volatile boolean cancelled;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioCacheSaver.startForeground(this);
    String file = intent.getStringExtra("com.mivorio.dev920356.app1061173.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra(EXTRA_KEY);
    String result = "ERROR";
    try {
      // A registered map is updated in place, so that its later saves keep the change.
      AudioCacheMap map = AudioCacheService.findCache(file);
      if (map == null) {
        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (InputStream in = openFileInput(file)) {
          map.readFrom(in);
        } catch (FileNotFoundException e) {
          // a new cache file
        }
      }
      map.setPath(key, intent.getStringExtra(EXTRA_PATH));
      map.setCached(key, true);
      map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
      if (cancelled) {
        result = "CANCELLED";
      } else {
        AudioCacheSaver.save(this, file, map);
        result = "SAVED";
      }
    } catch (IOException | RuntimeException e) {
      e.printStackTrace();
    }
    Intent broadcast = new Intent("com.mivorio.dev920356.app1061173.AudioCacheUpdater.broadcast." + result)
        .addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(intent.getExtras());
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}

/*
 * Writes the cache registered with AudioCacheService under the given file name to the app's
 * private files. It reports SAVED, CANCELLED or ERROR by local broadcast, with the file name as an
 * extra. AudioCacheUpdater also calls the static startForeground and save helpers.
 */
package com.mivorio.dev920356.app1061173;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves a cache registered with AudioCacheService into the app's files. Started in the
 * foreground.
 */
public class AudioCacheSaver extends IntentService {
  private volatile boolean cancelled;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /** Puts a service started by startForegroundService into the foreground, as Android requires. */
  static void startForeground(Service service) {
    // Every caller passes the same notification id, so the saver and the updater show one shared
    // notification rather than one each.
    service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
        .setSmallIcon(android.R.drawable.stat_sys_download).setOnlyAlertOnce(true).build());
  }

  /** Writes a map to a cache file in the app's files. */
  static void save(Context context, String file, AudioCacheMap map) throws IOException {
    // MODE_PRIVATE replaces any earlier content of the file. The stream is closed even when
    // writeTo throws.
    try (OutputStream out = context.openFileOutput(file, MODE_PRIVATE)) {
      map.writeTo(out);
    }
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Entered before any other work, because a service started with startForegroundService must go
    // to the foreground promptly.
    startForeground(this);
    String file = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
    AudioCacheMap map = AudioCacheService.findCache(file);
    // Starting at ERROR means both a name with no registered cache and a failed write report
    // ERROR.
    String result = "ERROR";
    if (cancelled) {
      result = "CANCELLED";
    } else if (map != null) {
      try {
        save(this, file, map);
        result = "SAVED";
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    Intent broadcast = new Intent("com.mivorio.dev920356.app1061173.AudioCacheSaver.broadcast." + result)
        .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheLoader.EXTRA_FILENAME, file);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}

/*
 * Reads a saved cache file on the service's worker thread and registers the map with
 * AudioCacheService. It then announces the outcome as a local broadcast whose action is BROADCAST
 * followed by LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. The broadcast carries the file name and
 * echoes the request's merge-and-delete flag, which is false when the request lacks it.
 */
package com.mivorio.dev920356.app1061173;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a playlist's cache file from the app's files and registers it with AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {
  static final String BROADCAST = "com.mivorio.dev920356.app1061173.AudioCacheLoader.broadcast.";
  static final String EXTRA_FILENAME = "com.mivorio.dev920356.app1061173.extra.FILENAME";
  static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev920356.app1061173.extra.MERGE_AND_DELETE";

  /**
   * onDestroy sets this while onHandleIntent may still be reading, hence volatile. It is checked
   * after reading, so a load that finishes after destruction is not registered.
   */
  private volatile boolean cancelled;

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String file = intent.getStringExtra(EXTRA_FILENAME);
    String result;
    try (InputStream in = openFileInput(file)) {
      AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
      map.readFrom(in);
      if (cancelled) {
        result = "CANCELLED";
      } else {
        AudioCacheService.registerCache(file, map);
        result = "LOADED";
      }
    } catch (FileNotFoundException e) {
      result = "FILE_NOT_FOUND";
    } catch (IOException | RuntimeException e) {
      e.printStackTrace();
      result = "ERROR";
    }
    Intent broadcast = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, file);
    broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}

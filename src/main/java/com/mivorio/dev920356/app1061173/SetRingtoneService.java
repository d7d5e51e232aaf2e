/*
 * Copies an audio track, taken from the app's assets or a URL, into public storage and sets it as
 * the system default sound of the requested type. On Android Q and later the MediaStore row is
 * inserted first and written through its output stream. On older versions the file is written
 * under the public directory first and registered afterwards with its absolute path. Either way
 * the service then sends a local broadcast, RINGTONE_SET on success or ERROR otherwise.
 */
package com.mivorio.dev920356.app1061173;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it into the public
 * directory of that sound type, enters it in MediaStore and sets it as the default.
 */
public class SetRingtoneService extends IntentService {
  private static final String PREFIX = "com.mivorio.dev920356.app1061173.SetRingtoneService.";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
    String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
    // A missing type extra means ringtone.
    int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    String result = "ERROR";
    Uri uri = null;
    File file = null;
    // Asset tracks are looked up as folder/uri inside the APK; any other track is read from its
    // URI as a URL.
    try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream()) {
      // Any type other than alarm or notification goes to the ringtones directory.
      String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
          : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
      // The file is named after the last path segment of the track's URI.
      String name = Uri.parse(item.uri).getLastPathSegment();
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.TITLE, item.title);
      values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
      values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      values.put(MediaStore.Audio.Media.IS_MUSIC, false);
      OutputStream out;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // MediaStore places the file in the public directory and hands out a stream to write it.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        // The row must exist before the file can be written, since its URI is the only way to
        // reach the output stream.
        uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        out = (uri != null) ? getContentResolver().openOutputStream(uri) : null;
      } else {
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        file = new File(dir, name);
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        out = new FileOutputStream(file);
      }
      // Only the Q branch can leave out null, when insert or openOutputStream returns null.
      if (out == null) {
        throw new IOException("MediaStore refused " + name);
      }
      try {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
          out.write(buffer, 0, n);
        }
      } finally {
        out.close();
      }
      // file is set only on the pre-Q path; there the row is inserted after the bytes are on disk,
      // with DATA pointing at them.
      if (file != null) {
        uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
      }
      if (uri == null) {
        throw new IOException("MediaStore refused " + name);
      }
      // Reached only with a non-null uri, from either branch.
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      result = "RINGTONE_SET";
    } catch (IOException | RuntimeException e) {
      Log.w("SetRingtoneService", "Unable to set " + item.uri, e);
      if (file != null) {
        file.delete();
      } else if (uri != null) {
        getContentResolver().delete(uri, null, null);
      }
    }
    // Sent whether or not setting the sound worked; the action suffix tells the outcome.
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
  }
}

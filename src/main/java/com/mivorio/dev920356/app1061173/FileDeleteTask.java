package com.mivorio.dev920356.app1061173;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells its callback, on the main thread, whether all went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface DeleteCallback {
    void onDeleted(boolean success);
  }

  private final DeleteCallback callback;

  public FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean success = true;
    for (String path : paths) {
      File f = new File(path);
      success &= !f.exists() || f.delete();
    }
    return success;
  }

  @Override
  protected void onPostExecute(Boolean success) {
    if (callback != null) {
      callback.onDeleted(success);
    }
  }
}

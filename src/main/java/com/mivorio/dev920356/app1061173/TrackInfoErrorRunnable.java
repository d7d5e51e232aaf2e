package com.mivorio.dev920356.app1061173;

import android.widget.Toast;

/**
 * A runnable to run on the UI thread to notify the user of
 * an error getting track information.
 */
final class TrackInfoErrorRunnable implements Runnable {
  final Audio619096 activity;

  /**
   * Constuct this runnable
   * @param audio619096 activity to update
   */
  TrackInfoErrorRunnable(Audio619096 audio619096) {
	activity = audio619096;
  }

  @Override
  public final void run() {
	// Removes dialog 3 and shows a toast. No track info fields are changed.
	activity.removeDialog(Audio619096.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

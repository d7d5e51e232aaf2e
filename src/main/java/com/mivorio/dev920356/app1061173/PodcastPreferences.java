/*
 * Reads which player type the user chose from the app's default shared preferences.
 */
package com.mivorio.dev920356.app1061173;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences.
 */
public final class PodcastPreferences {
  private PodcastPreferences() {
  }

  public static PlayerType getPlayerType(Context context) {
    // Falls back to STREAM when nothing is stored; valueOf throws IllegalArgumentException if the
    // stored name is no PlayerType constant.
    return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
        .getString("playerType", PlayerType.STREAM.name()));
  }
}

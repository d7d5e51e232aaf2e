package com.mivorio.dev920356.app1061173;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad slot: no ad service is part of this build, so the slot stays empty.
 */
public final class AdManager {
  private AdManager() {
  }

  /** Leaves the ad container empty. */
  public static void loadContentAd(Activity activity, LinearLayout container) {
  }

  /** Nothing to restart. */
  public static void restart() {
  }
}

package com.mivorio.dev920356.app1061173;

import android.content.Context;

/**
 * The app's name.
 */
public final class AppNames {
  private AppNames() {
  }

  /** The string resource of the app's name. */
  public static int getNameId(Context context) {
    return context.getApplicationInfo().labelRes;
  }

  public static String getAppName(Context context, int nameId) {
    return context.getString(nameId);
  }
}

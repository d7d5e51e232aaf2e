/*
 * Reports whether the device has a connected network, and whether that network is Wi-Fi. The
 * application context is kept in a static field, so init must run before any query.
 */
package com.mivorio.dev920356.app1061173;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online. {@link #init} is called once by the service that uses it.
 */
public final class ConnectivityHelper {
  private static Context context;

  private ConnectivityHelper() {
  }

  public static void init(Context c) {
    // Only the application context is stored, so the static field does not hold on to the caller's
    // activity or service.
    context = c.getApplicationContext();
  }

  private static NetworkInfo activeNetwork() {
    // The system service is looked up again on each call. The active network can be null when the
    // device is offline.
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    return cm.getActiveNetworkInfo();
  }

  public static boolean isConnected() {
    NetworkInfo info = activeNetwork();
    return info != null && info.isConnected();
  }

  public static boolean isWifiConnected() {
    NetworkInfo info = activeNetwork();
    // This is true only when the active network is connected and its type is Wi-Fi. A connected
    // mobile network gives false.
    return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
  }
}

package com.mivorio.dev920356.app1061173;

import java.util.Locale;

/**
 * Formats a position in a track.
 */
public final class TimeFormat {
  private TimeFormat() {
  }

  /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
  public static String format(int millis) {
    int seconds = Math.max(millis, 0) / 1000;
    int hours = seconds / 3600;
    int minutes = (seconds / 60) % 60;
    return (hours > 0) ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
        : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
  }
}

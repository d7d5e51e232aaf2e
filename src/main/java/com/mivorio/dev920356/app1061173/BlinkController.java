package com.mivorio.dev920356.app1061173;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop.
 */
public class BlinkController {
  private static final long PERIOD_MILLIS = 500L;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable ticker;

  public BlinkController(final Runnable tick) {
    ticker = new Runnable() {
      @Override
      public void run() {
        tick.run();
        handler.postDelayed(this, PERIOD_MILLIS);
      }
    };
  }

  public void start() {
    handler.removeCallbacks(ticker);
    handler.postDelayed(ticker, PERIOD_MILLIS);
  }

  public void stop() {
    handler.removeCallbacks(ticker);
  }
}

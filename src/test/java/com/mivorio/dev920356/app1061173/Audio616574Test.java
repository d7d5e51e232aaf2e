package com.mivorio.dev920356.app1061173;

import android.app.Activity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio616574Test extends ScreenTest {
  public Audio616574Test() {
    super(Audio616574.class, "morning_bell.mp3", "Morning Bell", "Mivorio Ensemble", "Morning Sessions", "2019");
  }

  /** This screen blinks the time while it plays or has no track. */
  @Override
  boolean blinksWhilePaused() {
    return false;
  }

  /** This screen only closes its progress dialog. */
  @Override
  void assertMissingAssetInfo(Activity screen) {
    assertNull(shadowOf(screen).getDialogById(3));
    assertNull(shadowOf(screen).getDialogById(2));
  }
}

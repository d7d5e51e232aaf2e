package com.mivorio.dev920356.app1061173;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio619098Test extends ScreenTest {
  public Audio619098Test() {
    super(Audio619098.class, "radio_jingle.mp3", "Radio Jingle", "Mivorio Radio", "Live Radio", "2021");
  }

  /** This screen shows the track's own title, not the tag's. */
  @Override
  boolean showsTagTitle() {
    return false;
  }
}

/*
 * Runs the shared ScreenTest checks against Audio619096 with its asset file and the tag values
 * expected.
 */
package com.mivorio.dev920356.app1061173;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio619096Test extends ScreenTest {
  public Audio619096Test() {
    super(Audio619096.class, "evening_intro.mp3", "Evening Intro", "Mivorio Talks", "Evening Talks", "2020");
  }
}

/*
 * Runs the shared ScreenTest checks against Audio619102 with its asset file and the tag values
 * expected.
 */
package com.mivorio.dev920356.app1061173;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio619102Test extends ScreenTest {
  public Audio619102Test() {
    super(Audio619102.class, "podcast_intro.mp3", "Podcast Intro", "Mivorio Podcasts", "Podcasts", "2022");
  }
}

package com.mivorio.dev920356.app1061173;

import android.app.Activity;
import android.app.Dialog;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class Audio619096Test extends ScreenTest {
  public Audio619096Test() {
    super(Audio619096.class, "evening_intro.mp3", "Evening Intro", "Mivorio Talks", "Evening Talks", "2020");
  }

  /** This screen shows the info dialog with the track's title and description. */
  @Override
  void assertMissingAssetInfo(Activity screen) {
    Dialog info = ShadowDialog.getLatestDialog();
    assertEquals("Missing", shown(info, R.id.title_text));
    assertEquals("No such asset", shown(info, R.id.description_text));
    assertNull(shown(info, R.id.artist_text));
  }
}

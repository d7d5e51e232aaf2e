package com.mivorio.dev920356.app1061173;

import android.app.Activity;
import android.app.Dialog;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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

  /** This screen shows the info dialog with the track's title and description. */
  @Override
  void assertMissingAssetInfo(Activity screen) {
    Dialog info = ShadowDialog.getLatestDialog();
    assertEquals("Missing", shown(info, R.id.title_text));
    assertEquals("No such asset", shown(info, R.id.description_text));
    assertNull(shown(info, R.id.artist_text));
  }
}

/*
 * Checks SetRingtoneService end to end under Robolectric. Each test starts the service with an
 * asset AudioItem, a folder and a sound type as intent extras, then awaits the service's
 * RINGTONE_SET or ERROR action through Host.Broadcasts and checks the system default for that
 * type. The shared broadcasts field keeps received actions across loop passes, so it is cleared
 * before each run.
 */
package com.mivorio.dev920356.app1061173;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
  private static final String PREFIX = "com.mivorio.dev920356.app1061173.SetRingtoneService.";
  /**
   * Listens for the two result actions; the extra keys and the actions all share the service's
   * class-name prefix.
   */
  private final Host.Broadcasts broadcasts = new Host.Broadcasts(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");

  private static void set(String file, int type) {
    AudioItem item = new AudioItem("Sunrise", "", file, AudioItem.TrackType.ASSET);
    Host.app().startService(new Intent(Host.app(), SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
        .putExtra(PREFIX + "AUDIO_FOLDER", "Audio616574").putExtra(PREFIX + "RINGTONE_TYPE", type));
  }

  @Test
  public void assetBecomesTheDefaultOfEachSoundType() throws Exception {
    for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
      broadcasts.received.clear();
      set("sunrise.mp3", type);
      broadcasts.await(PREFIX + "RINGTONE_SET");
      Uri uri = RingtoneManager.getActualDefaultRingtoneUri(Host.app(), type);
      assertNotNull(uri);
      try (InputStream copy = Host.app().getContentResolver().openInputStream(uri);
           InputStream asset = Host.app().getAssets().open("Audio616574/sunrise.mp3")) {
        // Compares the copy to the asset only by the byte count each stream reports as available,
        // not by content.
        assertEquals(asset.available(), copy.available());
      }
    }
  }

  @Test
  public void unreadableTrackGivesErrorAndChangesNothing() {
    set("missing.mp3", RingtoneManager.TYPE_ALARM);
    broadcasts.await(PREFIX + "ERROR");
    // A failed copy must neither broadcast success nor leave an alarm default behind.
    assertNull(broadcasts.last(PREFIX + "RINGTONE_SET"));
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_ALARM));
  }
}

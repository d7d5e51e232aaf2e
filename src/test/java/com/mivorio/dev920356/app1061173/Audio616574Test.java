package com.mivorio.dev920356.app1061173;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Audio616574Test {
  private static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  @Test
  public void opensWithItsTracksAndControls() {
    Audio616574 screen = Host.open(Audio616574.class);
    assertEquals("Morning Sessions", screen.getTitle().toString());
    RecyclerView list = screen.findViewById(R.id.recycler);
    assertEquals(3, list.getAdapter().getItemCount());
    assertEquals("Morning Bell", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.row_title));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals(screen.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));
  }

  @Test
  public void rowTapPlaysThatTrack() {
    final Audio616574 screen = Host.open(Audio616574.class);
    RecyclerView list = screen.findViewById(R.id.recycler);
    list.findViewHolderForAdapterPosition(1).itemView.performClick();
    Host.runUntil(() -> screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
    assertEquals("Sunrise", text(screen.getWindow().getDecorView(), R.id.track_title));
    assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    assertTrue(Host.service(AudioService.class).isPlaying());
  }
}

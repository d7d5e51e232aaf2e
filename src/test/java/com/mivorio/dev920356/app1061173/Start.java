/*
 * Opens the activity named by the screen system property through Host.open and prints its title,
 * the titles of its list items, the now-playing text, the latest toast and any showing dialog. It
 * then draws the window's decor view into a bitmap and saves it as a PNG under target.
 */
package com.mivorio.dev920356.app1061173;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: opens a screen under Robolectric, prints what it shows and writes a screenshot.
 * {@code mvn -q test -Dtest=Start -Dscreen=Audio619096} (default Audio616574).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test
  public void open() throws Exception {
    String screen = System.getProperty("screen", "Audio616574");
    // The property must be a simple class name in this package: an unknown name throws
    // ClassNotFoundException and a class that is not an Activity throws ClassCastException.
    Activity activity = Host.open(Class.forName(Start.class.getPackage().getName() + "." + screen).asSubclass(Activity.class));
    System.out.println("Screen: " + activity.getTitle());
    RecyclerView list = activity.findViewById(R.id.recycler);
    for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
      // Assumes the recycler's adapter is an ItemListAdapter; the printed numbering starts at 1.
      System.out.println("  " + (i + 1) + ". " + ((ItemListAdapter) list.getAdapter()).getItem(i).title);
    }
    System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
    System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    Dialog dialog = ShadowDialog.getLatestDialog();
    System.out.println("Dialog: " + (dialog != null && dialog.isShowing() ? dialog : "none"));

    View root = activity.getWindow().getDecorView();
    // Bitmap.createBitmap rejects a zero width or height, so the decor view must already be laid
    // out.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // The path is relative to the working directory, and the target folder has to exist already.
    File png = new File("target", screen + ".png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: " + png.getAbsolutePath());
  }
}

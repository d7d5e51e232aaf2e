package com.mivorio.dev920356.app1061173;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the app's screens: sets the screen's content, shows its title in the action bar,
 * offers the up arrow to a parent screen and tells the screen when to load its ad and colour its
 * controls.
 */
public abstract class MivorioActivity extends AppCompatActivity {
  /** How long after its start a screen loads its ad again. */
  private static final long AD_DELAY_MILLIS = 1000L;

  private final Handler handler = new Handler();
  private final Runnable delayedAdLoad = new Runnable() {
    @Override
    public void run() {
      onDelayedAdLoad();
    }
  };

  /** Tells which theme an activity has. */
  public static class ActivityThemeHelper {
    public ActivityThemeHelper() {
    }

    /** Whether the theme of the context is named after {@code themeName}, e.g. "material". */
    public boolean hasTheme(Context context, String themeName) {
      TypedValue value = new TypedValue();
      if (!context.getTheme().resolveAttribute(android.R.attr.theme, value, true) || value.resourceId == 0) {
        return false;
      }
      return context.getResources().getResourceEntryName(value.resourceId).toLowerCase(Locale.US)
          .contains(themeName.toLowerCase(Locale.US));
    }
  }

  /** Kind of screen, as analytics name it. */
  protected abstract String getActivityTypeForAnalytics();

  /** Title of the screen, as analytics name it. */
  protected abstract String getActivityTitleForAnalytics();

  /** A detail screen goes back when its up arrow is pressed; others open their parent. */
  protected abstract boolean isDetailActivity();

  protected abstract boolean isToolbarEnabled();

  protected abstract boolean getHandleCustomWindowColor();

  protected abstract boolean isParentReachable();

  /** Class names of the parent screens, the first of which the up arrow opens. */
  public abstract String[] getParentClassNamesArray();

  /** Sets the screen's layout; called by onCreate before anything else is looked up. */
  protected abstract void setContentView();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      if (!isToolbarEnabled()) {
        actionBar.hide();
      }
      actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && getParentClassNamesArray().length > 0);
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // The toolbar has no swatch of its own: -1 keeps the theme's colours.
    onToolbarSwatchReady(-1, -1);
  }

  @Override
  protected void onStart() {
    super.onStart();
    handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
  }

  @Override
  protected void onResume() {
    super.onResume();
    Log.d(getActivityTypeForAnalytics(), "showing " + getActivityTitleForAnalytics()
        + (getHandleCustomWindowColor() ? " with its own window colour" : ""));
  }

  @Override
  protected void onStop() {
    handler.removeCallbacks(delayedAdLoad);
    super.onStop();
  }

  protected void setToolbarTitle(@StringRes int title) {
    setTitle(title);
  }

  /** The screen's menu is inflated; {@code inflateBase} would add the base's own items (it has none). */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateBase) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      if (!isDetailActivity()) {
        startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0]));
      }
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /** Called a while after the screen starts, to load its ad. */
  public void onDelayedAdLoad() {
  }

  /**
   * Called once the screen's controls exist, with the toolbar's colours: -1 for none.
   */
  protected void onToolbarSwatchReady(int backgroundColor, int actionColor) {
  }
}

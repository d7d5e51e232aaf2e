package com.mivorio.dev920356.app1061173;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads values from themes.
 */
public final class ThemeUtils {
  private ThemeUtils() {
  }

  /** The resource an attribute of the context's theme points at, 0 if none. */
  public static int resolveResourceId(Context context, int attr) {
    TypedValue value = new TypedValue();
    return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
  }

  /** The colour of an attribute of the context's theme, 0 if none. */
  public static int resolveColor(Context context, int attr) {
    TypedValue value = new TypedValue();
    if (!context.getTheme().resolveAttribute(attr, value, true)) {
      return 0;
    }
    return (value.resourceId != 0) ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
  }

  public static Context createThemedContext(Context context, int style) {
    return new ContextThemeWrapper(context, style);
  }

  /** The theme's primary text colour, for active controls. */
  public static int getAccentColor(Context themed) {
    return resolveColor(themed, android.R.attr.textColorPrimary);
  }

  /** The theme's secondary text colour, for controls that are off; {@code active} if it has none. */
  public static int getInactiveColor(Context themed, int active) {
    int color = resolveColor(themed, android.R.attr.textColorSecondary);
    return (color != 0) ? color : active;
  }
}

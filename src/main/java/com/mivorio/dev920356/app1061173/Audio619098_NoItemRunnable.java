package com.mivorio.dev920356.app1061173;

import android.widget.Toast;

/**
 * An action posted if there's no track info.
 */
final class Audio619098_NoItemRunnable implements Runnable {

    /**
     * The screen the result goes to.
     */
    final Audio619098 activity;

    /**
     * @param activity See activity.
     */
    Audio619098_NoItemRunnable(final Audio619098 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and a toast is shown instead of the track info dialog.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}

package com.mivorio.dev920356.app1061173;

import android.widget.Toast;

/**
 * An action posted if there's no track info.
 */
final class Audio619098$19 implements Runnable {

    /**
     * The outer class instance.
     */
    final Audio619098 this$0;

    /**
     * Ctor.
     * @param this$0_ See this$0.
     */
    Audio619098$19(final Audio619098 this$0_) {
        super();
        this.this$0 = this$0_;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and a toast is shown instead of the track info dialog.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}

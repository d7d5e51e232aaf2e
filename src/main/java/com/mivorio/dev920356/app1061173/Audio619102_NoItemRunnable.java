/*
 * Dismisses the getting-track-info dialog and shows a long toast instead of any track info.
 */
package com.mivorio.dev920356.app1061173;

import android.widget.Toast;

final class Audio619102_NoItemRunnable implements Runnable
{
    final Audio619102 audio;

    Audio619102_NoItemRunnable(Audio619102 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio619102.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

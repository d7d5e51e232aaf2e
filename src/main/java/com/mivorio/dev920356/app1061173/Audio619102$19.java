package com.mivorio.dev920356.app1061173;

import android.widget.Toast;

final class Audio619102$19 implements Runnable
{
    final Audio619102 audio;

    Audio619102$19(Audio619102 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Toast duration 1 is Toast.LENGTH_LONG, shown after dialog 3 is removed.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}

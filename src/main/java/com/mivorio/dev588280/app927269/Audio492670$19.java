/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev588280.app927269;

import android.widget.Toast;

final class Audio492670$19
    implements Runnable
{

    Audio492670$19(Audio492670 audio)
    {
        super();
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio492670 outer;
}

/*
 * Runnable that removes dialog 3 on the given Audio492668 and shows the unable_to_get_track_info
 * string as a toast.
 */
package com.mivorio.dev588280.app927269;

import android.widget.Toast;

final class Audio492668$19
    implements Runnable
{

    final Audio492668 audio;

    Audio492668$19(Audio492668 audio492668)
    {
        audio = audio492668;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}

/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package com.mivorio.dev588280.app927269;

import android.widget.Toast;

final class Audio492666$19
implements Runnable {
    final Audio492666 audio;

    Audio492666$19(Audio492666 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}

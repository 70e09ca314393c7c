/*
 * Closes dialog 3 on the activity and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev588280.app927269;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable {
    final Audio492656 audio;

    AudioTrackInfoErrorRunnable(Audio492656 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

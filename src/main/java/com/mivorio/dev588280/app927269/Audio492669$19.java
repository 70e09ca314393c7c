/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev588280.app927269;

import android.widget.Toast;

final class Audio492669$19 implements Runnable {
    final Audio492669 outer;

    Audio492669$19(Audio492669 paramAudio492669) {
		outer = paramAudio492669;
	}

	@Override
	public final void run() {
    	outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

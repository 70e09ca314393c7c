/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info text in the outer context.
 */
package com.mivorio.dev588280.app927269;

import android.widget.Toast;

final class Audio492660$19 implements Runnable {

	final Audio492660 outer;

	Audio492660$19(Audio492660 audio) {
		super();
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}

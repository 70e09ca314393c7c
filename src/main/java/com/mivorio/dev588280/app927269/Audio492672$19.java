/*
 * Removes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.mivorio.dev588280.app927269;

import android.widget.Toast;

final class Audio492672$19 implements Runnable {
	final Audio492672 owner;

	Audio492672$19(Audio492672 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

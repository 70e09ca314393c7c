/*
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev588280.app927269;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio492658 owner;

	TrackInfoErrorTask(Audio492658 audio) {
		this.owner = audio;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast
				.makeText(this.owner, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}

package com.mivorio.dev588280.app927269;

import android.widget.Toast;

final class Audio492674$19 implements Runnable {
	final Audio492674 outer;

	Audio492674$19(Audio492674 activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {

		// Leaves the track info fields and showingTrackInfo untouched.
		this.outer.removeDialog(3);

		// Display a toast to warn the user that no track info could be found
		Toast.makeText(this.outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}

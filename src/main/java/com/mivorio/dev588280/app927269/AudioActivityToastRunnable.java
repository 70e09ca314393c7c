package com.mivorio.dev588280.app927269;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast that track info could not be fetched.
 */
final class AudioActivityToastRunnable implements Runnable {
	final Audio492661 activity;
	
	AudioActivityToastRunnable(Audio492661 audio492661) {
		activity = audio492661;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		// Let the user know we were unable to get track info
		Toast.makeText(
			activity,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}

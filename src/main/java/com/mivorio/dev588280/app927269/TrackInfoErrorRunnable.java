/*
 * A Runnable that removes dialog 3 from audio and shows a toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev588280.app927269;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable
{
	final Audio492652 audio;
	TrackInfoErrorRunnable(Audio492652 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}

/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on the activity.
 */
package com.mivorio.dev588280.app927269;

import android.widget.Toast;

final class Audio492642$19
	implements Runnable
{

	final Audio492642 this$0;

	Audio492642$19(Audio492642 audio492642)
	{
		this$0 = audio492642;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

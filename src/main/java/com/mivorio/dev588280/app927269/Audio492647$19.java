/*
 * Removes dialog 3 and shows a toast saying that track info could not be fetched.
 */
package com.mivorio.dev588280.app927269;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable {
    final Audio492647 owner;

    ShowTrackInfoErrorTask(Audio492647 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}

/*
 * A Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev588280.app927269;

import android.widget.Toast;

/*package-local*/ final class UnableToGetTrackInfoTask implements Runnable {
    final Audio492649 owner;
    
    UnableToGetTrackInfoTask(Audio492649 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, with the owner as
 * the toast's context.
 */
package com.mivorio.dev588280.app927269;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio492677 owner;

    TrackInfoErrorRunnable(Audio492677 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}

/*
 * Runnable that removes dialog 3 from the Audio492671 activity and shows a toast saying that track
 * info could not be fetched.
 */
package com.mivorio.dev588280.app927269;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio492671 activity;

    TrackInfoErrorTask(Audio492671 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}

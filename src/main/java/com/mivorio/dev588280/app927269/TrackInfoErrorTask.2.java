package com.mivorio.dev588280.app927269;

import android.widget.Toast;

/**
 * Runnable to handle the case where metadata probe fails for a pre-recorded
 * audio stream.
 */
final class TrackInfoErrorTask implements Runnable {

    private final Audio492664 owner;

    TrackInfoErrorTask(Audio492664 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed and only a toast is shown; showingTrackInfo is left unchanged.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Removes dialog 3 and shows a long toast saying the track info could not be found; it holds only
 * the outer screen.
 */
package com.mivorio.dev588280.app927269;

import android.widget.Toast;

/* Warns that no track info could be found */
final class Audio492673$19 implements Runnable {
    private final Audio492673 outer;

    Audio492673$19(final Audio492673 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Repeats a task on a Handler tied to the creating thread: start posts the first tick after 500
 * ms, and each tick runs the task and then reposts itself while running is still set.
 */
package com.mivorio.dev588280.app927269;

import android.os.Handler;

/**
 * Runs a task every half second on the thread that created it, from start until stop.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler();
    private final Runnable tick;
    private boolean running;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, INTERVAL_MILLIS);
                }
            }
        };
    }

    public void start() {
        // This guard keeps a second start from posting a second chain of ticks.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        // Clearing the flag alone would still let an already queued tick run the task once more,
        // so the queued tick is dropped here.
        handler.removeCallbacks(tick);
    }
}

/*
 * Repeats an action on the main thread every 500 ms: start posts the first tick one interval
 * later, each tick reposts itself while running is set, and stop clears the flag and removes the
 * pending tick.
 */
package com.mivorio.dev27966.app202621;

import android.os.Handler;
import android.os.Looper;

/** Runs an action on the main thread every half second between start and stop. */
final class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    BlinkTimer(final Runnable action) {
        tick = new Runnable() {
            public void run() {
                if (running) {
                    action.run();
                    handler.postDelayed(this, INTERVAL_MILLIS);
                }
            }
        };
    }

    void start() {
        // A second start while running posts no second chain of ticks.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}

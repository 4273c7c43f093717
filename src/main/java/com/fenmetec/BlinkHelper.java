/*
 * Repeats a given Runnable on the main looper every 500 ms. start schedules the first run half a
 * second later, each run reposts itself, and stop removes the pending run.
 */
package com.fenmetec;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second, from start until stop.
 */
class BlinkHelper {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    BlinkHelper(final Runnable blink) {
        tick = new Runnable() {
            @Override
            public void run() {
                blink.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    void start() {
        // Removing the pending run first means repeated start calls never run two chains, and the
        // next run always comes 500 ms after the latest start.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}

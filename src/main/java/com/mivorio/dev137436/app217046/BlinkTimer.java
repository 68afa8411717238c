/*
 * Repeats a task on the main looper until stopped. start() posts the tick runnable with a delay,
 * and each tick runs the task and posts itself again. stop() clears the flag and removes the
 * pending tick, so the chain ends.
 */
package com.mivorio.dev137436.app217046;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every 500 ms between start() and stop(); the first run comes
 * 500 ms after start().
 */
public class BlinkTimer {
    static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    /**
     * Checked by tick before each run, so a tick that still fires after stop() neither runs the
     * task nor posts itself again.
     */
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                // Posted after the task returns, so each 500 ms gap is counted from the end of a
                // run, and a slow task stretches the period.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * Does nothing while already running.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        // Removing the pending tick lets a later start() post a new one without two tick chains
        // running side by side.
        handler.removeCallbacks(tick);
    }
}

/*
 * Drives a periodic callback through a Handler on the main looper, re-posting the same loop
 * Runnable after each run while the running flag stays set.
 */
package com.zenmelio.alanwalker.hitss;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread again and again, every PERIOD_MILLIS, from start() until
 * stop(). The Runnable may touch views. Calling start() while already running does not add a
 * second loop.
 */
public class RepeatingTask {
    private static final long PERIOD_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public final void run() {
            // Checked before each run so that a stop() from inside the task ends the loop. The
            // repost below still happens, but the next turn does nothing.
            if (running) {
                task.run();
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        }
    };

    public RepeatingTask(Runnable task) {
        this.task = task;
    }

    /**
     * The first run follows at once. A second start() while running is ignored.
     */
    public void start() {
        if (!running) {
            running = true;
            // Posted instead of called directly, so even the first run happens on the main thread.
            handler.post(loop);
        }
    }

    public void stop() {
        running = false;
        // Removes a pending repost, while the flag stops a run already under way from continuing
        // the loop.
        handler.removeCallbacks(loop);
    }
}

/*
 * Wraps a task in a runnable that reposts itself every 500 ms on the main looper while scheduled
 * is true; reset removes queued posts and clears the flag.
 */
package com.torvalin.djhaning;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every delayMillis on the main thread once its runnable is posted, until reset().
 */
public class DelayedTask {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final long delayMillis = 500;
    public boolean scheduled;
    public final Runnable runnable;

    public DelayedTask(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                // The flag is checked on each tick, so clearing it ends the chain even when a post
                // is already queued.
                if (scheduled) {
                    task.run();
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }

    public void reset() {
        handler.removeCallbacks(runnable);
        scheduled = false;
    }
}

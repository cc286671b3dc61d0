/*
 * Runs a task repeatedly through a Handler. Start posts the first run after intervalMs, each run
 * posts itself again, and stop removes any pending post.
 */
package com.evvono.quran.Pashto.translation;

import android.os.Handler;

public final class RepeatingTask {
    Runnable task;
    int intervalMs = 500;
    private boolean scheduled;
    Handler handler;

    public RepeatingTask(Runnable runnable) {
        this.task = runnable;
        repeatRunnable = new Runnable() {
            @Override
            public final void run() {
                if (task != null) {
                    task.run();
                    handler.postDelayed(repeatRunnable, intervalMs);
                }
            }
        };
        handler = new Handler();
    }

    Runnable repeatRunnable;

    public final void start() {
        // The flag keeps a second start call from posting a parallel cycle.
        if (!scheduled) {
            handler.postDelayed(repeatRunnable, intervalMs);
            scheduled = true;
        }
    }

    public final void stop() {
        handler.removeCallbacks(repeatRunnable);
        scheduled = false;
    }


}

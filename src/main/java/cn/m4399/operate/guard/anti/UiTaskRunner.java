/*
 * Schedules, repeats and cancels runnables on one Handler bound to the main Looper, so every task
 * runs on the UI thread whichever thread posts it.
 */
package cn.m4399.operate.guard.anti;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

final class UiTaskRunner {

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Integer.MAX_VALUE runs keep it going until cancelled.
     */
    void postRepeatForever(Runnable runnable, final long delayMillis) {
        postRepeat(runnable, delayMillis, Integer.MAX_VALUE);
    }

    /**
     * Each run schedules the next with maxCount - 1 after the same delay, e.g. delay 1000 and
     * maxCount 3 runs three times about a second apart. A delay of zero or less posts once without
     * repeating. The runnable doubles as message token so cancel can remove the pending wrapper.
     */
    void postRepeat(final Runnable runnable, final long delayMillis, final int maxCount) {
        if (maxCount <= 0) return;

        if (delayMillis <= 0) {
            handler.post(runnable);
        } else {
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    runnable.run();
                    postRepeat(runnable, delayMillis, maxCount - 1);
                }
            }, runnable, SystemClock.uptimeMillis() + delayMillis);
        }
    }

    void cancelAll() {
        try {
            handler.removeCallbacksAndMessages(null);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Clears the queue 30 ms from now, dropping whatever is pending then, including tasks posted
     * meanwhile.
     */
    void cancelAllLater() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacksAndMessages(null);
            }
        }, 30);
    }

    /**
     * Removes both direct posts and repeat wrappers tagged with this runnable as token.
     */
    void cancel(Runnable runnable) {
        handler.removeCallbacks(runnable);
        handler.removeCallbacksAndMessages(runnable);
    }

    void post(Runnable runnable) {
        handler.post(runnable);
    }

    void postDelayed(Runnable runnable, long delay) {
        handler.postDelayed(runnable, delay);
    }
}

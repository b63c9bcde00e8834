package cn.m4399.operate.support;

import android.os.SystemClock;

/**
 * Lets through at most one acquisition per interval, using monotonic elapsed time.
 */
public class Throttle {
    private final long intervalMillis;
    private volatile long lastTriggerTime;

    public Throttle(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    /**
     * Check if the acquisition is valid or not, fetching always succeed when
     * the lock period expired.
     *
     * @return true if it's valid, or false.
     */
    synchronized public boolean tryAcquire() {
        long now = SystemClock.elapsedRealtime();
        // The first call always passes, because lastTriggerTime starts at 0; a refused call does
        // not reset the window.
        if (now - this.lastTriggerTime >= intervalMillis) {
            this.lastTriggerTime = now;
            return true;
        }

        return false;
    }
}

package com.ishumei.mirror.task;

/**
 * Stand-in for the Ishumei anti-fraud SDK's scheduled task base, which cannot be had here. A task
 * keeps whether it repeats and its delay; TaskScheduler runs it.
 */
public abstract class ScheduledTask implements Runnable {
    protected final boolean repeat;
    protected final int delay;

    public ScheduledTask(boolean repeat, int delay) {
        this.repeat = repeat;
        this.delay = delay;
    }
}

package com.ishumei.mirror.task;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Ishumei anti-fraud SDK's task scheduler, which cannot be had here. It runs each
 * task once on one background thread after the given delay.
 */
public final class TaskScheduler {
    private static final TaskScheduler INSTANCE = new TaskScheduler();

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public static TaskScheduler getInstance() {
        return INSTANCE;
    }

    /**
     * type and the two flags select the vendor's queue and options; this stand-in has one queue.
     */
    public void schedule(Runnable task, int type, boolean flag, int delayMs, boolean flag2) {
        executor.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }
}

package cn.m4399.operate;

import android.os.Process;

import java.util.LinkedList;

/**
 * Single background worker that runs queued tasks in order, one at a time, starting a thread only
 * when none is running.
 */
public final class TaskQueue {
    private static TaskQueue INSTANCE = new TaskQueue();

    private Thread worker = null;

    private LinkedList<Runnable> tasks = new LinkedList<>();

    public static TaskQueue getInstance() {
        return INSTANCE;
    }

    public synchronized final void enqueue(Runnable task) {
        tasks.add(task);
        // The jobs were running, and just queued in.
        if (worker != null) return;

        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);

                    while (true) {
                        Runnable task;
                        // Under enqueue's lock: a task queued as the list runs empty either is
                        // taken here or starts a new worker.
                        synchronized (TaskQueue.this) {
                            if (tasks.isEmpty()) {
                                worker = null;
                                return;
                            }
                            task = tasks.remove(0);
                        }
                        if (task != null) {
                            task.run();
                        }
                    }
                } catch (Exception e) {
                    // keep silent
                } finally {
                    // Reset this worker, unless a new one has already taken its place.
                    synchronized (TaskQueue.this) {
                        if (worker == Thread.currentThread()) {
                            worker = null;
                        }
                    }
                }
            }
        });
        worker.start();
    }
}

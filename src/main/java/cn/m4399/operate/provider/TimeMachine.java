package cn.m4399.operate.provider;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A ticker on the main thread. Each tick tells its tasks whether the game is in the foreground and
 * how long they have been running; a change of foreground state is told to the action listeners.
 */
public class TimeMachine {

    public enum Action {
        APP_DID_BECOME_ACTIVE, APP_DID_ENTER_BACKGROUND
    }

    public interface ActionListener {
        void onAction(Action action);
    }

    /**
     * A task that accumulates the ticks it is given until its threshold (seconds) is reached.
     */
    public static abstract class ThresholdConditionTask {
        public final long threshold;
        public long activeSecs;
        long startedAt;

        public ThresholdConditionTask(long threshold) {
            this.threshold = threshold;
        }

        /**
         * @param active     whether the game is in the foreground
         * @param now        the tick's wall-clock time, in milliseconds
         * @param elapsedSec seconds since the task was added
         * @param tickSec    the seconds one tick stands for
         */
        public abstract void onTick(boolean active, long now, long elapsedSec, long tickSec);
    }

    /**
     * A task that compares the seconds elapsed since it was added with its threshold.
     */
    public static abstract class AbsoluteConditionTask extends ThresholdConditionTask {
        public AbsoluteConditionTask(long threshold) {
            super(threshold);
        }
    }

    private static int startedActivities;
    private static boolean watching;

    private final long tickSec;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ThresholdConditionTask> tasks = new ArrayList<>();
    private final List<ActionListener> actionListeners = new ArrayList<>();
    private boolean running;
    /**
     * Starts true, so a first tick that finds the game in the background reports
     * APP_DID_ENTER_BACKGROUND. A first tick in the foreground reports nothing.
     */
    private boolean lastActive = true;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // stop() clears this flag, so a tick that still runs after stop() returns without
            // notifying anyone or posting itself again.
            if (!running) {
                return;
            }
            final boolean active = isActive();
            if (active != lastActive) {
                lastActive = active;
                // Both loops iterate over copies, so a listener or task may add or remove itself
                // during the callback without a ConcurrentModificationException.
                for (ActionListener l : new ArrayList<>(actionListeners)) {
                    l.onAction(active ? Action.APP_DID_BECOME_ACTIVE : Action.APP_DID_ENTER_BACKGROUND);
                }
            }
            final long now = System.currentTimeMillis();
            for (ThresholdConditionTask task : new ArrayList<>(tasks)) {
                // Elapsed time is truncated to whole seconds; 2999 ms since the add gives 2.
                task.onTick(active, now, (now - task.startedAt) / 1000, tickSec);
            }
            // Checked again because a listener or task may have called stop() during this tick;
            // without it the tick would be posted again.
            if (running) {
                handler.postDelayed(this, tickSec * 1000);
            }
        }
    };

    public TimeMachine(long tickSec) {
        this.tickSec = tickSec;
    }

    /**
     * Follows the game's activities to tell the foreground from the background. The activity that
     * calls init counts as started.
     */
    static void watch(Activity activity) {
        // Registers the lifecycle callbacks only once per process; a second registration would
        // count every start and stop twice.
        if (watching) {
            return;
        }
        watching = true;
        // The calling activity counts as started, so isActive() is true before any callback
        // arrives.
        startedActivities = 1;
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
                startedActivities++;
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
                // Clamped at 0, so a stop that was never counted as a start cannot make the count
                // negative. A negative count would keep isActive() false after the next start.
                startedActivities = Math.max(0, startedActivities - 1);
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
            }
        });
    }

    public static boolean isActive() {
        return startedActivities > 0;
    }

    public void addActionListener(ActionListener listener) {
        actionListeners.add(listener);
    }

    public void addTickListener(ThresholdConditionTask task) {
        // Adding sets startedAt, so adding a task again restarts its elapsed seconds. Adding the
        // same task twice ticks it twice.
        task.startedAt = System.currentTimeMillis();
        tasks.add(task);
    }

    public void removeTickListener(ThresholdConditionTask task) {
        tasks.remove(task);
    }

    public void start() {
        if (!running) {
            running = true;
            // The first tick comes after one full tick (tickSec * 1000 ms). Calling start() while
            // running does nothing.
            handler.postDelayed(tick, tickSec * 1000);
        }
    }

    public void startImmediately() {
        if (!running) {
            running = true;
            // Unlike start(), the first tick is posted right away.
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}

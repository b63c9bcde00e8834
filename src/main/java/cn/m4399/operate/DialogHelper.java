package cn.m4399.operate;

import android.app.Activity;

/**
 * The prompts of the floating ball: the ball's settings and the prompts it shows.
 */
public class DialogHelper {

    public static ActivityBuilder builder(Activity activity) {
        return new ActivityBuilder(activity);
    }

    /**
     * The activity the ball floats over, with the ball's gravity and duration.
     */
    public static class ActivityBuilder {
        final Activity activity;
        /**
         * Gravity and duration stay 0 unless set.
         */
        int gravity;
        int duration;

        ActivityBuilder(Activity activity) {
            this.activity = activity;
        }

        public ActivityBuilder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public ActivityBuilder setDuration(int duration) {
            this.duration = duration;
            return this;
        }
    }

    /**
     * One prompt. The height, width, margin and button lines are laid out by BallPopView.
     */
    public static class DialogConfig {
        String title;
        String message;
        /**
         * The prompt has a "look" action that calls its OnConfirmListener.
         */
        boolean cancelable;
        /**
         * The prompt stacks with other such prompts in the queue.
         */
        boolean stackable;
        /**
         * The builder sets neither the buttons nor the sizes; they stay null or 0.
         */
        String[] buttons;
        int height;
        int width;
        int margin;
    }

    public static class DialogConfigBuilder {
        /**
         * build returns this same object each time, so setter calls after build change configs
         * already handed out.
         */
        private final DialogConfig config = new DialogConfig();

        public DialogConfigBuilder setTitle(String title) {
            config.title = title;
            return this;
        }

        public DialogConfigBuilder setMessage(String message) {
            config.message = message;
            return this;
        }

        public DialogConfigBuilder setCancelable(boolean cancelable) {
            config.cancelable = cancelable;
            return this;
        }

        /**
         * A prompt the user may pass over to the next one stacks with the others.
         */
        public DialogConfigBuilder setOutsideCancelable(boolean outsideCancelable) {
            // Sets stackable only; cancelable is changed only by setCancelable.
            config.stackable = outsideCancelable;
            return this;
        }

        public DialogConfig build() {
            return config;
        }
    }

    public interface OnConfirmListener {
        void onConfirm();
    }

    public interface OnCloseListener {
        void onClose();
    }
}

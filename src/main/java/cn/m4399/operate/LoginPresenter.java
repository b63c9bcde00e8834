/*
 * Runs a floating logo ball over an activity, together with a drag target view and a toast window.
 * show attaches the ball and registers for activity callbacks, and onStop or onActivityGone detach
 * everything. Drag callbacks move the toast and highlight the target, and prompts queue into the
 * toast only while the ball is attached. Visible time is measured from startTracking until a hide
 * that ends tracking, then reported through StatReporter. All view fields stay null when the
 * activity was not alive at construction; onSizeChanged, the drag callbacks, onShow and
 * setDragEnabled assume they exist.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.util.Pair;
import android.view.View;

import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.PackageUtils;

import org.json.JSONObject;

/**
 * The presenter of float ball window, backed by {@link LogoRotateView}.
 */
class LoginPresenter implements FloatController, ActivityLayoutObserver.ActivityStateListener,
        FloatBallView.FloatBallListener {
    /**
     * Registered in show, this sends activity layout and lifecycle events back to this presenter.
     */
    private ActivityLayoutObserver observer;
    private FloatBallView ballView;
    /**
     * Drag target: its highlighted state when a drag starts decides whether the hide dialog
     * appears.
     */
    private FloatingBallView floatingBall;
    private ToastWindow toast;

    /**
     * When null, clicks on the ball do nothing and moves are not reported.
     */
    private DialogHelper.OnCloseListener closeListener;

    // Calculate the visible duration.
    private long startTime;
    /**
     * Milliseconds carried over from user hides after a resume, added to the final reported
     * duration.
     */
    private long accumulated;
    /**
     * Set by markResumed; the next user hide adds to accumulated instead of ending the tracking.
     */
    private boolean resumed;
    /**
     * Set by startTracking and cleared once a duration is reported; while false, hides report
     * nothing.
     */
    private boolean tracking;

    /**
     * When the activity is not alive, every view field stays null, and the presenter shows
     * nothing.
     */
    LoginPresenter(DialogHelper.ActivityBuilder builder) {
        Activity activity = builder.activity;
        if (PackageUtils.isActivityAlive(activity)) {
            observer = new ActivityLayoutObserver(activity);

            ballView = LogoRotateView.newBuilder(activity)
                    .setGravity(builder.gravity)
                    .setDuration(builder.duration)
                    .build();

            floatingBall = new FloatingBallView(activity);
            toast = new ToastWindow(activity);
        }
    }

    @Override
    public void show() {
        // Guards against attaching twice when show runs again while the ball is still attached.
        if (ballView != null && !ballView.isAttached()) {
            ballView.restorePosition();

            // onActivityGone then reaches this presenter and stops it.
            observer.register(this);
            ballView.setListener(this);
            ballView.attachToWindow();
        }
    }

    @Override
    public void onStop() {
        // Finish tracking the visible duration.
        onVisibilityChanged(false, false);

        if (ballView != null) {
            // Saves the position while the view is still attached, then detaches it.
            if (ballView.isAttached()) {
                ballView.savePercent(false);
            }
            ballView.detachFromWindow();

            // These views are non-null here because the constructor creates them together with
            // ballView.
            floatingBall.hide();
            toast.dismiss();
            observer.unregister();
        }
    }

    @Override
    public boolean isAttached() {
        return ballView != null && ballView.isAttached();
    }

    @Override
    public void showPrompt(DialogHelper.DialogConfig config, DialogHelper.OnConfirmListener listener) {
        // Prompts that arrive while the ball is detached are dropped, not queued.
        if (!isAttached()) {
            return;
        }

        toast.enqueue(config, listener);
        // Reuses the drag-end placement to put the toast next to the ball.
        onDragEnd();
    }

    @Override
    public void showPrompt(DialogHelper.DialogConfig config) {
        showPrompt(config, null);
    }

    @Override
    public void clearToasts() {
        if (toast != null) {
            toast.clearQueue();
        }
    }

    @Override
    public void setPromptVisible(boolean enabled) {
        // Ignored while detached; the cast relies on ballView having come from LogoRotateView's
        // builder.
        if (!isAttached()) {
            return;
        }
        ((LogoRotateView) ballView).setBadgeShown(enabled);
    }

    @Override
    public void setCloseListener(DialogHelper.OnCloseListener listener) {
        closeListener = listener;
    }

    @Override
    public void onForeground(Activity activity) {
    }

    @Override
    public void onBackground(Activity activity) {
    }

    @Override
    public void onActivityGone(Activity activity) {
        // Losing the activity tears everything down like onStop, including reporting a tracked
        // duration.
        onStop();
    }

    @Override
    public void onVisibilityChanged(boolean visible, boolean fromUser) {
        // Track how long the view stays visible and report the duration once tracking ends.
        if (visible) {
            startTime = System.currentTimeMillis();
        } else {
            if (!tracking) {
                return;
            }

            long end = System.currentTimeMillis();
            // Hidden by the user after a resume: accumulate and keep tracking.
            if (fromUser && resumed) {
                // Example: visible at 1000 ms, markResumed, user hide at 4000 gives accumulated
                // 3000; then visible at 5000 and a non-user hide at 7000 reports duration 5000 and
                // skips event 72.
                accumulated += (end - startTime);
                startTime = System.currentTimeMillis();
                resumed = false;
            } else {
                JSONObject data = new JSONObject();
                try {
                    data.put("duration", String.valueOf(accumulated + (end - startTime)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                StatReporter.report(73, data.toString());
                // Event 72 follows only when no resume is pending and nothing was accumulated.
                if (!resumed && accumulated <= 0) {
                    StatReporter.report(72);
                }
                // After this reset, a later hide reports nothing until startTracking runs again.
                accumulated = 0;
                tracking = false;
            }
        }
    }

    public void markResumed() {
        resumed = true;
    }

    @Override
    public void onSizeChanged(int w, int h) {
        toast.onSizeChanged(w, h);
        ballView.onSizeChanged(w, h);
        floatingBall.onSizeChanged(w, h);
    }

    @Override
    public void onClick() {
        // With a close listener set, a click restarts the visible clock before handing off.
        if (closeListener != null) {
            onVisibilityChanged(true, false);
            closeListener.onClose();
        }
    }

    @Override
    public void onDismiss() {

    }

    @Override
    public void onMoved(int x, int y) {
        toast.dismiss();
        floatingBall.show();
        floatingBall.updateHighlight(x, y);

        if (closeListener != null) {
            // Stat event 1 is reported on every move callback, but only while a close listener is
            // set.
            StatReporter.report(1);
        }
    }

    @Override
    public void onDragStart() {
        floatingBall.hide();
        // A drag that starts while the target is highlighted opens the hide dialog, or skips it as
        // showOrSkip decides.
        if (floatingBall.isHighlighted()) {
            FabHideDialog.showOrSkip();
        }
    }

    @Override
    public void onDragEnd() {
        int x = ballView.getPositionX();
        int y = ballView.getPositionY();
        // The anchor offset lines the toast up with the ball; the cast needs a LogoRotateView.
        int offset = ((LogoRotateView) ballView).getAnchorOffset();
        toast.placeAt(x, y, offset);
    }

    @Override
    public void onShow() {
        // The ball shows in full again: its controller refreshes the prompts.
        OperateSession.getInstance().getAuthHelper().handleFabState(false);
        ballView.savePercent(false);
    }

    Pair<Integer, Integer> getPosition() {
        // (0, 0) marks an unknown position, as when there is no ball.
        if (ballView == null) {
            return new Pair<>(0, 0);
        }
        return new Pair<>(ballView.getPositionX(), ballView.getPositionY());
    }

    void hideAll(boolean reverse) {
        if (ballView != null) {
            ballView.setVisibility(View.GONE);

            // Save the position, or detach the view.
            if (reverse) {
                // With reverse the ball stays attached and only its position is saved, which reset
                // relies on; otherwise it is detached and needs show to return.
                ballView.savePercent(true);
            } else {
                ballView.detachFromWindow();
            }

        }
        if (toast != null) {
            toast.setVisibility(View.GONE);
        }
    }

    void showAll() {
        if (ballView != null) {
            ballView.setVisibility(View.VISIBLE);
            ballView.updateLayout();
        }
        if (toast != null) {
            toast.setVisibility(View.VISIBLE);
        }
    }

    void startTracking() {
        tracking = true;
    }

    boolean isShown() {
        // A ball that is attached but hidden by hideAll counts as not shown.
        return isAttached() && ((View) ballView).getVisibility() == View.VISIBLE;
    }

    void reset() {
        if (ballView == null) {
            return;
        }
        // Hide, restore the position and show the views again.
        hideAll(true);
        // Restoring between hide and show brings the ball back at its saved place.
        ballView.restorePosition();
        showAll();
    }

    void setDragEnabled(boolean enabled) {
        // No null check: callers must only use this while the ball exists.
        ballView.setDraggable(enabled);
    }
}

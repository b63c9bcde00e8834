/*
 * Slides a floating icon to the nearest screen edge with a Scroller, then tucks half of it past
 * that edge after a pause. run() reposts itself on the view each frame and passes only the change
 * since the last frame to setSize, using lastX and lastY. The isScrolling flag tells the two
 * animations apart: the end of the first snap schedules the tuck and notifies the listener, while
 * the end of the tuck makes the view draggable again. snapToNearestEdge() starts the sequence
 * after a drag, and cancelHide() or stopScroll() interrupt it.
 */
package cn.m4399.operate;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

class EdgeSnapScroller implements Runnable {

    /**
     * Pause after a snap finishes before tuckToEdge runs.
     */
    private static final int HIDE_DELAY_MS = 3000;
    /**
     * 贴边动画的最短时长（毫秒）
     */
    private static final int MIN_SNAP_DURATION = 100;

    /**
     * Holds the animation offsets; each animation starts at (0,0), so its current values are the
     * total distance moved so far.
     */
    private final Scroller scroller;

    private final HostView view;
    private final SnapListener listener;
    // 贴边方向：1 左，2 右，3 上，4 下
    private int snapMode = 1;
    /**
     * Scroller position already applied to the view, so run() can pass only the per-frame delta to
     * setSize.
     */
    private int lastX;
    private int lastY;
    /**
     * True while the first snap runs, false during the tuck; run() checks it at the end to decide
     * between scheduling the tuck and re-enabling dragging.
     */
    private boolean isScrolling;
    /**
     * Set by each snap and cleared by cancelHide; no code shown here reads it.
     */
    private boolean isActive;

    interface SnapListener {
        void onSnapFinished();
    }

    EdgeSnapScroller(HostView view, SnapListener listener) {

        this.listener = listener;

        Interpolator interpolator = new AccelerateDecelerateInterpolator();
        scroller = new Scroller(view.getContext(), interpolator);
        this.view = view;
    }

    /**
     * Scales linearly at 250 ms per 800 px, with a floor of MIN_SNAP_DURATION; for example 1600 px
     * gives 500 ms, while 200 px gives 62 ms, which is raised to 100.
     */
    private int computeDuration(int delta) {
        return Math.max((int) (Math.abs(delta) * 1.0f / 800 * 250), MIN_SNAP_DURATION);
    }

    private void startSnap(int x, int y, int duration) {
        if (!isActive) {
            isActive = true;
        }

        // Cancels any pending tuck and any running animation, so a new snap never overlaps an old
        // one or a queued hide.
        stopScroll();

        // Scrolls from (0,0) by (x,y), so x and y are the total move relative to the view's
        // current position.
        scroller.startScroll(0, 0, x, y, duration);
        view.post(this);

        // Resetting after post() is still in time, because the posted run() executes later on the
        // UI thread.
        lastX = 0;
        lastY = 0;
        isScrolling = true;
    }

    /**
     * Called only from run() when the first snap ends; stopScroll() also removes an earlier
     * hideRunnable, so at most one delayed tuck is queued.
     */
    private void scheduleHide() {
        stopScroll();
        // 自动贴近边框
        view.postDelayed(hideRunnable, HIDE_DELAY_MS);
    }

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            tuckToEdge();
        }
    };

    /**
     * Moves the icon by half its size past the edge recorded in snapMode, using the minimum
     * duration; if no snap has run yet, snapMode is still 1 (left).
     */
    private void tuckToEdge() {
        view.setIconAlpha(178);
        int halfSize = view.getIconSize() / 2;
        switch (snapMode) {
            case 1:
                startSnap(-halfSize, 0, MIN_SNAP_DURATION);
                break;
            case 2:
                startSnap(halfSize, 0, MIN_SNAP_DURATION);
                break;
            case 3:
                startSnap(0, -halfSize, MIN_SNAP_DURATION);
                break;
            case 4:
                startSnap(0, halfSize, MIN_SNAP_DURATION);
                break;
        }

        // Clears the flag that startSnap set, so the end of this animation takes the
        // re-enable-drag branch in run() instead of scheduling another tuck.
        isScrolling = false;
    }

    @Override
    public void run() {
        // computeScrollOffset() returns false once the animation has ended or been force-finished,
        // which leads to the else branch.
        if (scroller.computeScrollOffset()) {
            int currentX = scroller.getCurrX();
            int currentY = scroller.getCurrY();
            // Passes the change since the previous frame; for example, positions 0, 40, 90 give
            // deltas 40 and then 50.
            view.setSize(currentX - lastX, currentY - lastY);

            // Reposting keeps the animation running one frame at a time until the scroller
            // finishes.
            view.post(this);

            lastX = currentX;
            lastY = currentY;
        } else {
            view.removeCallbacks(this);
            // Only the end of the first snap schedules the tuck and notifies the listener; the end
            // of the tuck skips both.
            if (isScrolling) {
                scheduleHide();
                listener.onSnapFinished();
            }
            view.hide();
            // Dragging was disabled in snapToNearestEdge and returns only after the tuck ends.
            if (!isScrolling) {
                view.setDraggable(true);
            }
        }
    }

    /**
     * 停止隐藏转移到边框的动画
     */
    void cancelHide() {
        // stopScroll already removes hideRunnable; the second removal makes no difference.
        stopScroll();
        view.removeCallbacks(hideRunnable);
        isActive = false;
    }

    void stopScroll() {
        view.removeCallbacks(hideRunnable);
        scroller.forceFinished(true);
        view.removeCallbacks(this);
    }

    /**
     * Uses the icon's centre height to pick the top or bottom edge, and its left x to pick left or
     * right. For example, with height 1200 and icon 100, a y below 150 (centre under 200) snaps to
     * the top. With width 1080, x=600 snaps right: dx = 1080-100-600 = 380 and duration =
     * computeDuration(480) = 150 ms.
     */
    void snapToNearestEdge() {
        view.setDraggable(false);

        int halfSize = view.getIconSize() / 2;

        int x = view.getPositionX();
        int y = view.getPositionY();
        int screenWidth = view.getAreaWidth();
        int screenHeight = view.getAreaHeight();
        // 靠近屏幕顶部时贴向顶边
        if (y + halfSize < screenHeight / 6) {
            snapMode = 3;
            int dx = 0;
            // Also moves x back into [0, width - iconSize] so that an icon hanging off either side
            // lands fully on screen.
            if (x < 0) {
                dx = -x;
            } else {
                int maxX = screenWidth - halfSize * 2;
                if (x > maxX) {
                    dx = maxX - x;
                }
            }
            startSnap(dx, -y, computeDuration(y));
        } else if (y + halfSize > screenHeight * 5 / 6) {
            // 靠近屏幕底部时贴向底边
            snapMode = 4;
            int dx = 0;
            if (x < 0) {
                dx = -x;
            } else {
                int maxX = screenWidth - halfSize * 2;
                if (x > maxX) {
                    dx = maxX - x;
                }
            }
            // The target top is height minus icon size; the duration is based on the distance from
            // y to the screen bottom, not on the actual move.
            startSnap(dx, screenHeight - halfSize * 2 - y, computeDuration(screenHeight -
                    y));
        } else if (x < screenWidth / 2) {
            snapMode = 1;
            startSnap(-x, 0, computeDuration(x));
        } else {
            snapMode = 2;
            // Moves the left edge to width minus icon size, so the right edge lines up with the
            // screen edge.
            startSnap(screenWidth - halfSize * 2 - x, 0,
                    computeDuration(screenWidth - x));
        }
    }

}

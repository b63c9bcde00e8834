/*
 * Shows dialog configs one at a time as a toast in a floating window beside the ball and queues
 * the rest. enqueue lays an item out, then shows it at once when the dismiss timer is idle or
 * appends it to pending otherwise. The 5-second DismissTimer or a look or next click advances
 * through onLookClick, which takes the next pending item or dismisses. placeAt positions the
 * window and adds it to WindowManager on the first call, updating it afterwards, and dismiss
 * removes it and clears the queue. Screen size is read at creation and refreshed through
 * onSizeChanged.
 */
package cn.m4399.operate;

import android.content.Context;
import android.graphics.Canvas;
import android.os.CountDownTimer;
import android.util.Pair;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import cn.m4399.operate.provider.OperateSession;

/**
 * Toast window extended from {@link BallPopView}, displays at left,
 * right, bottom, top side of ball.
 */
class ToastWindow extends BallPopView implements ActivityLayoutObserver.SizeListener {
    /**
     * Added to the ball size as the margin when choosing a side.
     */
    private static final int BALL_GAP = 5;

    private static final int SIDE_LEFT = 1;
    private static final int SIDE_RIGHT = 2;
    private static final int SIDE_TOP = 3;
    private static final int SIDE_BOTTOM = 4;

    /**
     * Shared with WindowManager and rewritten on every placeAt call.
     */
    private final WindowManager.LayoutParams layoutParams;
    private final WindowManager windowManager;
    private final List<PendingItem> pending = new ArrayList<>();
    private final DismissTimer dismissTimer = new DismissTimer();

    /**
     * Tracks whether the view has been added, so addView runs once and removeViewImmediate runs
     * only after an add.
     */
    private boolean attached;
    private int screenWidth;
    private int screenHeight;
    /**
     * lastX, lastY and lastSize keep the last ball position so onLookClick can place the next item
     * there.
     */
    private int lastX;
    private int lastY;
    private int lastSize;

    ToastWindow(Context context) {
        super(context, builder(context).getStyle());
        layoutParams = FloatWindowHelper.createLayoutParams(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Pair<Integer, Integer> sizes = FloatWindowHelper.getScreenSize(context);
        screenWidth = sizes.first;
        screenHeight = sizes.second;
    }

    private int pickSide(int x, int y, int gap) {
        // Sides are tried in order: top, bottom, right, then left. On a 1080×1920 screen with gap
        // 105, y 50 gives top whatever x is; y 900 with x 1000 gives right because 1000 ≥ 975; y
        // 900 with x 10 gives left.
        if (y <= gap) {
            return SIDE_TOP;
        } else if (y >= screenHeight - gap) {
            return SIDE_BOTTOM;
        } else if (x >= screenWidth - gap) {
            return SIDE_RIGHT;
        } else {
            return SIDE_LEFT;
        }
    }

    @Override
    public void onSizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    boolean hasCount() {
        return getCount() > 0;
    }

    @Override
    boolean isCountHidden() {
        // Hide the count unless the current item is stackable and more are queued.
        return !super.item.stackable || !hasCount();
    }

    @Override
    int getCount() {
        // The count equals the number of pending items.
        int count = 0;
        for (PendingItem pendingItem : pending) {
            ++count;
        }
        return count;
    }

    @Override
    void onLookClick(boolean login) {
        super.onLookClick(login);
        // Pops the head of pending, makes it current with its callback and re-places it at the
        // last ball position. The timer is cancelled before restarting so the countdown started
        // for the previous item cannot fire for this one. An empty queue dismisses the window.
        if (!pending.isEmpty()) {
            PendingItem item = pending.get(0);
            pending.remove(0);
            super.item = item.info;
            this.setListener(item.callback);
            placeAt(lastX, lastY, lastSize);

            dismissTimer.cancelTimer();
            dismissTimer.startTimer();
            invalidate();
        } else {
            dismiss();
        }
    }

    @Override
    void onNextClick(boolean login) {
        super.onNextClick(login);
        // After the filtering, the next item is shown exactly as a look click would.
        if (super.item.stackable) {
            // Keep only the queued messages that are stackable as well.
            for (Iterator<PendingItem> it = pending.iterator(); it.hasNext(); ) {
                PendingItem pendingItem = it.next();
                if (!pendingItem.info.stackable) {
                    it.remove();
                }
            }
        }

        onLookClick(false);
    }

    /**
     * Places the toast beside the ball at (x, y) with the given size, then shows
     * or updates the window.
     */
    void placeAt(int x, int y, int size) {
        // Without a current item, nothing is placed.
        if (super.item == null) {
            return;
        }
        int topDelta = 0;
        // In landscape with a nonzero status bar height, the bar height read from the session
        // activity becomes a left inset. It shifts the arrow maths and is the minimum x.
        if (NotchHelper.getStatusBarHeight() != 0) {
            if (!OperateCenter.getInstance().getConfig().isPortrait()) {
                topDelta = NotchHelper.readStatusBarHeight((Context) OperateSession.getInstance().getActivity());
            }
        }

        lastX = x;
        lastY = y;
        lastSize = size;
        // The style's maxWidth serves as the toast width for all positioning below.
        int width = super.style.dimens.maxWidth;

        final int focusSide = pickSide(x, y, size + BALL_GAP);
        // The toast sits left of the ball and is centred on it vertically: y 900, size 100 and
        // height 200 give y 850.
        if (focusSide == SIDE_RIGHT) {
            super.placement.setOffset(0.5f, 0.5f);
            layoutParams.x = x - width;
            layoutParams.y = y + size / 2 - this.measureHeight() / 2;
        } else if (focusSide == SIDE_LEFT) {
            // The toast sits right of the ball with the same vertical centring.
            super.placement.setOffset(0.5f, 0.5f);
            layoutParams.x = x + size;
            layoutParams.y = y + size / 2 - this.measureHeight() / 2;
        } else if (focusSide == SIDE_TOP) {
            // The toast sits below the ball. Near the left edge it is pinned at x 0 with the arrow
            // over the ball: width 600, insets 0 and centerX 90 give offset 0.15. The offset never
            // drops below 1.5 arrowSize, so arrowSize 20 gives 30/600 = 0.05.
            int centerX = x + size / 2;
            int w;
            if (centerX < width / 2 + topDelta) {
                w = centerX - topDelta;
                if (w < (super.style.dimens.arrowSize * 3 / 2f)) {
                    super.placement.setOffset(super.style.dimens.arrowSize * 3 / 2f / width, 0);
                } else {
                    super.placement.setOffset(w * 1.0f / width, 0);
                }
                layoutParams.x = 0;
                layoutParams.y = y + size;
            } else if (centerX > screenWidth - width / 2) {
                // Near the right edge the toast's right side meets the screen edge: screen width
                // 1080, width 600 and centerX 1000 give w 80, x 480 and offset about 0.867.
                w = screenWidth - centerX;
                super.placement.setOffset(1.0f - w * 1.0f / width, 1.0f - w * 1.0f / width);
                layoutParams.x = screenWidth - width;
                layoutParams.y = y + size;
            } else {
                // Otherwise the toast is centred on the ball.
                super.placement.setOffset(0.5f, 0.5f);
                layoutParams.x = centerX - width / 2;
                layoutParams.y = y + size;
            }
        } else {
            // The toast sits above the ball, using the same horizontal rules as the top case.
            int centerX = x + size / 2;
            int w;
            if (centerX < width / 2 + topDelta) {
                w = centerX - topDelta;
                if (w < (super.style.dimens.arrowSize * 3 / 2f)) {
                    super.placement.setOffset(super.style.dimens.arrowSize * 3 / 2f / width, 0);
                } else {
                    super.placement.setOffset(w * 1.0f / width, 0);
                }
                layoutParams.x = 0;
                layoutParams.y = y - this.measureHeight();
            } else if (centerX > screenWidth - width / 2) {
                w = screenWidth - centerX;
                super.placement.setOffset(1.0f - w * 1.0f / width, 1.0f - w * 1.0f / width);
                layoutParams.x = screenWidth - width;
                layoutParams.y = y - this.measureHeight();
            } else {
                super.placement.setOffset(0.5f, 0.5f);
                layoutParams.x = centerX - width / 2;
                layoutParams.y = y - this.measureHeight();
            }
        }
        super.placement.setSide(focusSide, super.style.dimens.arrowSize);

        // Keeps the window clear of the left inset.
        if (layoutParams.x < topDelta) {
            layoutParams.x = topDelta;
        }

        this.requestLayout();
        if (!attached) {
            attached = true;
            try {
                windowManager.addView(this, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                windowManager.updateViewLayout(this, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void dismiss() {
        // The current item, the timer and the queue are reset before removal, so no old item
        // reappears later.
        super.item = null;
        dismissTimer.cancelTimer();
        pending.clear();

        if (attached) {
            attached = false;
            try {
                windowManager.removeViewImmediate(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void enqueue(DialogHelper.DialogConfig dialog, DialogHelper.OnConfirmListener dialogCallBack) {
        if (dialog == null) {
            return;
        }

        PendingItem item = new PendingItem(dialog, dialogCallBack);
        // Prepare layout before enqueue or display toast.
        applyTitlePaint();
        // Layout is computed here with the current style dimens, so queued items are already
        // measured when they come up.
        BallPopView.layoutItem(dialog, super.style.dimens);
        applyHintPaint();
        BallPopView.layoutLines(dialog, paint, super.style.dimens);

        // Show it right away when no toast is running, otherwise queue it.
        if (dismissTimer.isPaused()) {
            // The item becomes current and the timer starts, but placeAt is not called here.
            this.setListener(dialogCallBack);
            super.item = dialog;
            dismissTimer.startTimer();
        } else {
            pending.add(item);
        }
    }

    void clearQueue() {
        // Resets the same state as dismiss but leaves the window attached.
        super.item = null;
        dismissTimer.cancelTimer();
        pending.clear();
    }

    final class PendingItem {
        DialogHelper.DialogConfig info;
        DialogHelper.OnConfirmListener callback;

        PendingItem(DialogHelper.DialogConfig info, DialogHelper.OnConfirmListener callback) {
            this.info = info;
            this.callback = callback;
        }
    }

    private class DismissTimer extends CountDownTimer {
        /**
         * Starts true so the first enqueue shows its item directly. onFinish sets it back before
         * advancing, so onLookClick can start the timer again.
         */
        private boolean paused = true;

        DismissTimer() {
            // Runs for 5000 ms with 1000 ms ticks, and onTick does nothing.
            super(5000, 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            paused = true;
            // Show the next pending item, or dismiss when none is left.
            onLookClick(false);
        }

        void cancelTimer() {
            paused = true;
            cancel();
        }

        void startTimer() {
            paused = false;
            start();
        }

        boolean isPaused() {
            return paused;
        }
    }
}

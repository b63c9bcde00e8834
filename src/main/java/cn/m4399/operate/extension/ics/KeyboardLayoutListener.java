/*
 * Keeps the customer-service content above the soft keyboard on every global layout pass of the
 * decor view. It reads the visible window frame and scrolls the content view up by the amount that
 * the parent's measured height exceeds it. It sets keyboardShown when that amount is positive,
 * then posts a ScrollToBottomTask.
 */
package cn.m4399.operate.extension.ics;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final CustomerServiceFragment fragment;
    final View parentView;
    final View contentView;

    KeyboardLayoutListener(CustomerServiceFragment fragment,
                           View parentView, View contentView) {
        this.fragment = fragment;
        this.parentView = parentView;
        this.contentView = contentView;
    }

    @Override
    public void onGlobalLayout() {
        // Does nothing once onDestroy has cleared decorView.
        if (this.fragment.decorView == null) {
            return;
        }

        final Rect visibleRect = new Rect();
        this.fragment.decorView.getWindowVisibleDisplayFrame(visibleRect);
        // Part of the parent covered by the soft keyboard
        final int offsetY = parentView.getMeasuredHeight() - visibleRect.height();
        // Example: a parent of 1800 with 1000 visible scrolls the content up 800 px; when 1800 is
        // visible again, the scroll returns to 0.
        contentView.scrollTo(0, offsetY);
        if (offsetY > 0) {
            this.fragment.keyboardShown = true;
        }

        // Posted so the page scroll runs after the current layout has finished.
        contentView.post(new ScrollToBottomTask(this));
    }
}

/*
 * On banner dismissal, opens the bubble notice's link through the controller, using the activity
 * captured by the BubbleCallback.
 */
package cn.m4399.operate.guard.anti;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class BubbleDismissCallback implements ResultCallback<Void> {
    final BubbleCallback bubbleCallback;

    BubbleDismissCallback(BubbleCallback bubbleCallback) {
        this.bubbleCallback = bubbleCallback;
    }

    @Override
    public void onResult(AlResult<Void> r) {
        // Ignores the result value; openEntity logs and returns if the activity is dead or the
        // link is null.
        bubbleCallback.controller.openEntity(
                bubbleCallback.activity, bubbleCallback.info.link);
    }
}

/*
 * Receives the bubble banner's loaded content and shows it in the controller's current banner,
 * opening the notice link when that banner is dismissed.
 */
package cn.m4399.operate.guard.anti;

import android.app.Activity;

import cn.m4399.operate.BubbleNotice;
import cn.m4399.operate.component.BannerContent;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class BubbleCallback implements ResultCallback<String> {
    final AntiDialogController controller;
    final Activity activity;
    final BubbleNotice info;
    BubbleCallback(AntiDialogController controller, Activity activity, BubbleNotice info) {
        this.controller = controller;
        this.activity = activity;
        this.info = info;
    }

    @Override
    public void onResult(AlResult<String> result) {
        // Uses the banner field at callback time rather than a banner captured when this callback
        // was created.
        BannerContent.show(
                activity,
                controller.bubble,
                result.data(),
                        new BubbleDismissCallback(this));
    }
}

package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.PackageUtils;

/**
 * The end of the popups after login: once the coupon popups are gone, the floating ball shows
 * again with its prompts.
 */
public class FollowUpPopup {

    public static void show(Activity activity) {
        PopWindowController controller = OperateSession.getInstance().getAuthHelper();
        if (controller != null && PackageUtils.isActivityAlive(activity)) {
            controller.refreshPopWindow();
        }
    }
}

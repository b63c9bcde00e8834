/*
 * Static helpers for starting activities and showing short toasts; toasts and new-task starts use
 * OperateSdk's application context.
 */
package cn.m4399.operate.support;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

public class ActivityUtils {
    public static boolean startActivityWithAnim(Activity activity, Intent intent) {
        // Any exception from the start is printed and reported as false, so callers learn only
        // whether the launch happened; the transition uses the SDK options' enter and exit
        // animations.
        try {
            activity.startActivity(intent);
            final OperateSdk.Options opts = OperateSdk.getOptions();
            if (opts != null) {
                activity.overridePendingTransition(opts.enterAnim, opts.exitAnim);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static void startActivityInNewTask(Intent intent) {
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        OperateSdk.getAppContext().startActivity(intent);
    }

    public static void showToast(CharSequence msg) {
        // A null or empty message, or no context yet, shows nothing.
        if (OperateSdk.getAppContext() == null
                || TextUtils.isEmpty(msg)) {
            return;
        }

        Toast.makeText(OperateSdk.getAppContext(), msg, Toast.LENGTH_SHORT)
                .show();
    }

    public static void showToastRes(int stringRes) {
        if (OperateSdk.getAppContext() == null) {
            return;
        }

        Toast.makeText(OperateSdk.getAppContext(), stringRes, Toast.LENGTH_SHORT)
                .show();
    }
}

/*
 * Decides what follows the startup upgrade check. Only a 200 result whose model is ok shows the
 * upgrade dialog, and its dismiss listener resumes the flow later; every other outcome calls
 * LoginInitializer.showDialogOrContinue straight away with the stored activity and config.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.upgrade.UpgradeModel;
import cn.m4399.operate.upgrade.Upgrader;

class UpgradeCheckCallback implements ResultCallback<UpgradeModel> {
    final Activity activity;
    final ConfigModel config;

    UpgradeCheckCallback(Activity activity, ConfigModel config) {
        this.activity = activity;
        this.config = config;
    }

    @Override
    public void onResult(AlResult<UpgradeModel> result) {
        switch (result.code()) {
            case 200:
                if (result.data().isOk()) {
                    Upgrader.showDialog(result.data(), new UpgradeDismissListener(this));
                } else {
                    LoginInitializer.showDialogOrContinue(activity, config);
                }
                break;
            case 10501:
            case 610:
                LoginInitializer.showDialogOrContinue(activity, config);
                break;
            default:
                // Only unlisted codes are logged; 10501 and 610 continue without a log line.
                Logger.debugFormat("Quick check upgrade failed: %s", result.message());
                LoginInitializer.showDialogOrContinue(activity, config);
        }
    }
}

/*
 * Resumes the startup flow when the upgrade dialog closes, using the activity and config kept by
 * the UpgradeCheckCallback that created it.
 */
package cn.m4399.operate;

import android.content.DialogInterface;

class UpgradeDismissListener implements DialogInterface.OnDismissListener {
    final UpgradeCheckCallback callback;

    UpgradeDismissListener(UpgradeCheckCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        LoginInitializer.showDialogOrContinue(callback.activity, callback.config);
    }
}

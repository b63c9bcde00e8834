/*
 * Click handler for the upgrade dialog's download button. On mobile data it first shows a
 * traffic-cost warning, where cancel only closes the warning and continue hands off to
 * ConfirmClickListener. On any other network it starts the download at once.
 */
package cn.m4399.operate.upgrade;

import android.content.DialogInterface;
import android.view.View;

import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

class UpgradeClickListener implements View.OnClickListener {
    /**
     * Package-visible so that ConfirmClickListener can reach the same dialog and call
     * startDownload on it.
     */
    final UpgradeDialog dialog;

    UpgradeClickListener(UpgradeDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * 使用移动网络时，先提示流量消耗再下载
     */
    @Override
    public void onClick(View v) {
        if (DeviceInfo.isMobileNetwork()) {
            // The warning dialog is owned by the upgrade dialog's activity. In the cancel listener
            // the parameter shadows the dialog field, so it dismisses only the warning.
            new ConfirmDialog(dialog.getOwnerActivity(),
                    new AbsDialog.Params()
                            .setTitleRes(ResourceUtils.getStringId("m4399_ope_warning"))
                            .setNegativeButton(ResourceUtils.getStringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(ResourceUtils.getStringId("m4399_action_goon"),
                                    new ConfirmClickListener(UpgradeClickListener.this)),
                    ResourceUtils.getStringId("m4399_ope_upd_traffic_tip")).show();
        } else {
            dialog.startDownload();
        }
    }
}

/*
 * Positive-button handler of the mobile-data warning: it closes the warning and starts the
 * download through the upgrade dialog held by the wrapped click listener.
 */
package cn.m4399.operate.upgrade;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final UpgradeClickListener clickListener;

    ConfirmClickListener(UpgradeClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * 确定后，继续更新，不管是网络下载还是wifi下载
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        clickListener.dialog.startDownload();
    }
}

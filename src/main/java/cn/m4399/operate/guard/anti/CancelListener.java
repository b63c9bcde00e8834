/*
 * Shows the ConfirmCallback's identity dialog again when the under-age confirmation dialog is
 * cancelled, undoing the hide done before that dialog appeared.
 */
package cn.m4399.operate.guard.anti;

import android.content.DialogInterface;

import cn.m4399.operate.support.app.AbsDialog;

class CancelListener implements DialogInterface.OnCancelListener {
    final ConfirmCallback owner;

    CancelListener(ConfirmCallback confirmCallback) {
        owner = confirmCallback;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        ((AbsDialog) owner.dialog).show();
    }
}

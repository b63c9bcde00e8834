/*
 * Resubmits the stored name and ID number through IdentityVerifier.verify when the under-age
 * confirmation is accepted. It passes the confirm dialog so that dialog is dismissed once the
 * server responds; switchState is already cleared, so this call posts without prompting again.
 */
package cn.m4399.operate.guard.anti;

import android.app.Activity;
import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final ConfirmCallback owner;

    ConfirmClickListener(ConfirmCallback confirmCallback) {
        owner = confirmCallback;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        Activity activity = owner.activity;
        String realName = owner.realName;
        String idNumber = owner.idNumber;
        GuestAuthDialog dialog = owner.dialog;
        cn.m4399.operate.support.ResultCallback callback = owner.callback;
        IdentityVerifier.verify(activity, realName, idNumber, dialog, dialogInterface, callback);
    }
}

/*
 * Receives the under-age tip requested before identity data is submitted. On success it swaps the
 * identity dialog for a ConfirmDialog2: the confirm button resubmits through ConfirmClickListener,
 * while the cancel button, or any other cancel, shows the identity dialog again through
 * CancelListener. On failure it submits straight away through IdentityVerifier.verify.
 */
package cn.m4399.operate.guard.anti;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.UnderAgeTipInfo;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;

class ConfirmCallback implements ResultCallback<UnderAgeTipInfo> {
    final Activity activity;
    final String realName;
    final String idNumber;
    final GuestAuthDialog dialog;
    final cn.m4399.operate.support.ResultCallback callback;

    ConfirmCallback(Activity activity, String realName, String idNumber,
            GuestAuthDialog dialog, cn.m4399.operate.support.ResultCallback callback) {
        this.activity = activity;
        this.realName = realName;
        this.idNumber = idNumber;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public void onResult(AlResult<UnderAgeTipInfo> result) {
        if (result.success()) {
            UnderAgeTipInfo underAgeTipInfo = result.data();
            // The negative slot carries the OK label and the confirm action, and the positive slot
            // carries the cancel label.
            AbsDialog.Params params = new AbsDialog.Params().setNegativeButton(
                    underAgeTipInfo.getBtnOk().getLabel(), new ConfirmClickListener(this))
                    .setPositiveButton(underAgeTipInfo.getBtnCancel().getLabel(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // cancel() is used rather than dismiss() so that CancelListener
                                // fires and the identity dialog comes back.
                                dialogInterface.cancel();
                            }
                        });
            ConfirmDialog2 authVisitorDialog = new ConfirmDialog2(activity, params,
                    underAgeTipInfo.getTitle(), underAgeTipInfo.getUnderAgeTip());
            authVisitorDialog.setOnCancelListener(new CancelListener(this));
            authVisitorDialog.show();
            // The identity dialog is hidden, not dismissed, so the same instance can be shown
            // again by CancelListener or by verify.
            dialog.hide();
        } else {
            // No confirm dialog exists on this path, so null is passed; switchState was already
            // cleared, so verify posts directly instead of prompting again.
            IdentityVerifier.verify(activity, realName, idNumber, dialog, null, callback);
        }
    }
}

/*
 * Continue button of the card warning dialog. It keeps the arguments of the interrupted confirm
 * and resumes the payment when the user presses it.
 */
package cn.m4399.operate.recharge.channel;

import android.content.DialogInterface;
import android.view.View;

import cn.m4399.operate.OrderModel;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;

/**
 * Marks the card payment as confirmed and continues it.
 */
class WarningConfirmListener implements DialogInterface.OnClickListener {

    final CardConfirmHandler handler;
    final AbsActivity activity;
    final View view;
    final OrderModel order;
    final ResultCallback<PayStatus> callback;

    WarningConfirmListener(CardConfirmHandler handler, AbsActivity activity, View view, OrderModel order, ResultCallback<PayStatus> callback) {
        this.handler = handler;
        this.activity = activity;
        this.view = view;
        this.order = order;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The flag is set before paying, so later clicks on the same card skip the warning. Only
        // editing the serial brings the warning back.
        handler.model.confirmed = true;
        handler.model.confirmCard(activity, view, order, callback);
        dialog.dismiss();
    }
}

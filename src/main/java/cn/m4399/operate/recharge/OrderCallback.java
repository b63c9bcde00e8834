/*
 * First callback of the order chain, run when the pay request for a new order answers. It holds
 * the manager, order, activity, loading dialog and listener, and the later callbacks reach these
 * through their references back to it. Code 0 continues to balance, then coupons, then the
 * whitelist. Code 42 hands the order to CloudPayHandler with the caller's listener. Any other code
 * closes the dialog and ends the recharge.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Order;
import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.ProgressDialog;

class OrderCallback implements ResultCallback<Void> {
    final RechargeManager manager;
    final Order order;
    final Activity activity;
    final ProgressDialog dialog;
    final OperateCenter.OnRechargeFinishedListener listener;

    OrderCallback(final RechargeManager manager, Order order, final Activity activity,
                   final ProgressDialog dialog, OperateCenter.OnRechargeFinishedListener listener) {
        this.manager = manager;
        this.order = order;
        this.activity = activity;
        this.dialog = dialog;
        this.listener = listener;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        // 1: Order created: request the balance, then coupons and whitelist follow.
        if (result.code() == 0) {
            manager.rechargeSession.getBalanceProvider().fetchBalance(new BalanceFetchCallback(this));
        }

        // 2: Code 42: hand the order over to the cloud pay handler.
        else if (result.code() == 42) {
            // Dismiss loading dialog
            dialog.dismiss();

            new CloudPayHandler(listener).forwardToGameBox(order);

        }
        // 3: Order create error.
        else {
            dialog.dismiss();

            // Restricted codes get their own handling on the activity before the same result is
            // reported through the manager.
            AccountApi.handleRestrictedCode(activity, result.code(), result.message());

            manager.onRechargeResult(result);
        }
    }
}

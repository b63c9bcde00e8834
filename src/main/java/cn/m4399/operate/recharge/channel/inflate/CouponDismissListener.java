/*
 * When the coupon list dialog closes, refetches coupons for the order's assigned amount.
 * CouponRefreshCallback then applies the best coupon and rebinds the views held here.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.coupon.CouponProvider;

class CouponDismissListener implements DialogInterface.OnDismissListener {
    final ChannelInflater2 inflater;
    final View view;
    final Activity activity;

    CouponDismissListener(ChannelInflater2 inflater, View view, Activity activity) {
        this.inflater = inflater;
        this.view = view;
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        final CouponProvider provider = RechargeManager.getInstance().getCouponProvider();
        provider.fetchCoupons(inflater.getOrder().getAssign(), new CouponRefreshCallback(this, provider));
    }
}

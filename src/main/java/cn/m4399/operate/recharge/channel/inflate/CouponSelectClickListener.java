/*
 * Opens the coupon selector for the order's assigned amount when the coupon row is clicked, after
 * reporting a statistic event.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.StatReporter;
import cn.m4399.operate.support.app.AbsDialog;

class CouponSelectClickListener implements View.OnClickListener {
    final ChannelInflater2 inflater;
    final Activity activity;
    final View view;

    CouponSelectClickListener(ChannelInflater2 inflater, Activity activity, View view) {
        this.inflater = inflater;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        StatReporter.report(51);
        String couponId = inflater.getOrder().getCouponId();
        // The current coupon id is passed twice: once as the preselected coupon and once as
        // initialId, which the dialog compares with the final pick.
        AbsDialog couponDialog = new CouponSelectorDialog(this, activity,
                inflater.getOrder().getAssign(), couponId, couponId);
        couponDialog.show();
    }
}

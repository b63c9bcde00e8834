/*
 * Shows the coupon obtain entry once CouponLoader answers. On success its text is the returned
 * name, it is visible only when the data is marked as a coupon, and a click opens the coupon list.
 * On failure the entry is hidden.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.CouponLoader;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;

class CouponObtainCallback implements ResultCallback<CouponLoader.CouponInfo> {
    final ChannelInflater2 inflater;
    final View view;
    final Activity activity;

    CouponObtainCallback(ChannelInflater2 inflater, View view, Activity activity) {
        this.inflater = inflater;
        this.view = view;
        this.activity = activity;
    }

    @Override
    public void onResult(final AlResult<CouponLoader.CouponInfo> result) {
        if (result.success()) {
            final TextView couponObtain = (TextView) view.findViewById(ResourceUtils.getIdByName("m4399_pay_coupon_obtain"));
            couponObtain.setText(result.data().name);
            couponObtain.setVisibility(result.data().isCoupon ? View.VISIBLE : View.GONE);
            // The whole result is passed to the click listener, which reads topCid from it when
            // clicked.
            couponObtain.setOnClickListener(new CouponObtainClickListener(this, result));
        } else {
            view.findViewById(ResourceUtils.getIdByName("m4399_pay_coupon_obtain")).setVisibility(View.GONE);
        }
    }
}

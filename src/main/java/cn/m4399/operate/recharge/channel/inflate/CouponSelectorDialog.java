/*
 * Applies the picked coupon to the order, then redraws the coupon row and the order info.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.StatReporter;
import cn.m4399.operate.recharge.coupon.CouponSelector;

class CouponSelectorDialog extends CouponSelector {
    final CouponSelectClickListener listener;
    final String initialId;

    CouponSelectorDialog(CouponSelectClickListener listener, Activity activity, int assign, String couponId, String initialId) {
        super(activity, assign, couponId);

        this.listener = listener;
        this.initialId = initialId;
    }

    @Override
    public void onCouponSelected(String couponId) {
        // The change event is reported only when a coupon was preselected and a different id is
        // picked. For example, initial A with pick B reports; an empty initial id never reports.
        if (!TextUtils.isEmpty(initialId) && !initialId.equals(couponId)) {
            StatReporter.report(53);
        }
        listener.inflater.getOrder().setCouponId(couponId);
        listener.inflater.bindCoupon(listener.activity, listener.view);
        listener.inflater.bindOrderInfo(listener.view);
    }
}

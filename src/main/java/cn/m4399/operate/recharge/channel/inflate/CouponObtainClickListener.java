/*
 * Opens the coupon list dialog from the obtain entry, starting at the result's topCid, and reports
 * a statistic event first.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.view.View;

import cn.m4399.operate.CouponLoader;
import cn.m4399.operate.StatReporter;
import cn.m4399.operate.extension.person.CouponListDialog;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;

class CouponObtainClickListener implements View.OnClickListener {

    final AlResult result;
    final CouponObtainCallback callback;

    CouponObtainClickListener(CouponObtainCallback cb, AlResult result) {
        this.callback = cb;
        this.result = result;
    }

    @Override
    public void onClick(View v) {
        StatReporter.report(41);

        final CouponListDialog coupon = new CouponListDialog(callback.activity, null,
                OperateSession.getInstance().getConfig().coupon.myEnterUrl,
                true,
                ((CouponLoader.CouponInfo) result.data()).topCid);
        coupon.show();
        // Attaching the dismiss listener means closing the dialog refetches coupons and rebinds
        // the payment screen.
        callback.inflater.bindDismissListener(callback.activity, callback.view, coupon);
    }
}

/*
 * Runs after coupons are refetched. On success, with at least one coupon and an order present, it
 * replaces the order's coupon with the best one for the current channel. It then rebinds order
 * info, the coupon row and the obtain entry.
 */
package cn.m4399.operate.recharge.channel.inflate;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.coupon.CouponProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class CouponRefreshCallback implements ResultCallback<Void> {
    final CouponDismissListener listener;
    final CouponProvider provider;

    CouponRefreshCallback(CouponDismissListener listener, CouponProvider provider) {
        this.listener = listener;
        this.provider = provider;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        // A failed fetch or an empty coupon list leaves the screen and the chosen coupon as they
        // were.
        if (result.success() && provider.getCoupons().size() > 0 && listener.inflater.getOrder() != null) {
            String best = RechargeManager.getInstance().getBestCouponCode(listener.inflater.getOrder().getChannelId());
            listener.inflater.getOrder().setCouponId(best);
            listener.inflater.bindOrderInfo(listener.view);
            listener.inflater.bindCoupon(listener.activity, listener.view);
            listener.inflater.bindCouponObtain(listener.activity, listener.view);
        }
    }
}

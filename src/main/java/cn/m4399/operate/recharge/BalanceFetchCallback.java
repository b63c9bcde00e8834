/*
 * When the balance request returns, fetches coupons for the order amount and hands control to
 * BalanceUpdateCallback, which keeps this object to reach the order context.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class BalanceFetchCallback implements ResultCallback<Double> {
    final OrderCallback orderCallback;

    BalanceFetchCallback(OrderCallback callback) {
        this.orderCallback = callback;
    }

    /**
     * The balance result is not inspected, so coupons are fetched whether or not the balance
     * arrived.
     */
    @Override
    public void onResult(AlResult<Double> result) {
        // 2: fetch coupons for the order amount once the balance request returns
        orderCallback.manager.getCouponProvider().fetchCoupons(orderCallback.order.money(),
                new BalanceUpdateCallback(this));
    }
}

package cn.m4399.operate;

import cn.m4399.operate.support.ResultCallback;

/**
 * Binds a coupon to an order before it is submitted: the server answers the mark the order is
 * submitted with.
 */
public interface CouponService {
    /**
     * The callback gets the mark that the order is submitted with.
     */
    void requestMark(String mark, int assign, ResultCallback<String> callback);
}

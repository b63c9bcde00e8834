package cn.m4399.operate.recharge.coupon;

import cn.m4399.operate.CouponService;
import cn.m4399.operate.ExchangeResponse;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

import org.json.JSONObject;

/**
 * A pay coupon of the user: quota off an order of at least minRecharge, until expireAt (seconds).
 * Before an order with it is submitted the server binds it to the order's mark; an order that ends
 * unpaid gives it back.
 */
public class Coupon implements CouponService {
    private static final String LOCK_URL = "https://m.gameapi.example/openapiv2/gbcoupon-lock.html";
    private static final String UNLOCK_URL = "https://m.gameapi.example/openapiv2/gbcoupon-unlock.html";

    public final String id;
    public final int quota;
    public final int minRecharge;
    public final long expireAt;
    public final int iconType;
    public final String iconTitle;

    Coupon(JSONObject json) {
        id = json.optString("id");
        quota = json.optInt("quota");
        minRecharge = json.optInt("min_recharge");
        expireAt = json.optLong("expire_time");
        iconType = json.optInt("icon_type");
        iconTitle = json.optString("icon_title");
    }

    public boolean isAvailable() {
        // expireAt is in seconds; 100 becomes 100000 ms. A coupon that expires exactly now counts
        // as unavailable, and a missing expire_time gives 0, which is never available.
        return expireAt * 1000 > System.currentTimeMillis();
    }

    @Override
    public void requestMark(String mark, int assign, final ResultCallback<String> callback) {
        // money is the assigned amount of the order the coupon is bound to.
        couponRequest(LOCK_URL, mark).addBodyParam("money", String.valueOf(assign))
                .executeAsync(ExchangeResponse.class, new ResultCallback<ExchangeResponse>() {
                    @Override
                    public void onResult(AlResult<ExchangeResponse> result) {
                        // An answer without a mark counts as a failure even when the request
                        // succeeded. The failure keeps the server's message for the caller.
                        String bound = result.success() ? result.data().getData().optString("mark") : "";
                        if (bound.isEmpty()) {
                            callback.onResult(new AlResult<String>(3, false, result.message()));
                        } else {
                            callback.onResult(new AlResult<>(AlResult.OK, bound));
                        }
                    }
                });
    }

    /**
     * Tells the server how the order bound to this coupon ended, so an unpaid one frees it.
     */
    public void update(String mark, int payable, int status) {
        // The caller is never told the result; it only goes to the log.
        couponRequest(UNLOCK_URL, mark)
                .addBodyParam("money", String.valueOf(payable))
                .addBodyParam("status", String.valueOf(status))
                .executeAsync(ExchangeResponse.class, new ResultCallback<ExchangeResponse>() {
                    @Override
                    public void onResult(AlResult<ExchangeResponse> result) {
                        Logger.debugFormat("Coupon %s given back: %s", id, result);
                    }
                });
    }

    private NetworkRequest couponRequest(String url, String mark) {
        // Each coupon request carries this coupon's id, the order mark and the session fields
        // added by CouponProvider.request.
        return CouponProvider.request(url).addBodyParam("id", id).addBodyParam("mark", mark);
    }
}

package cn.m4399.operate.recharge.coupon;

import cn.m4399.operate.ExchangeResponse;
import cn.m4399.operate.support.ResultCallback;

import org.json.JSONObject;

/**
 * The coupon a paid order earned, shown on the success page: type 1 still has to be received, type
 * 2 is already the user's.
 */
public class CouponDetail {
    private static final String RECEIVE_URL = "https://m.gameapi.example/openapiv2/gbcoupon-receive.html";

    public final int type;
    public final String id;
    public final String tips;
    public final String quota;
    public final int minRecharge;
    public final String expireTime;

    CouponDetail(JSONObject json) {
        // A missing type gives 0, which is neither 1 nor 2. CouponProvider only builds a detail
        // when the answer has "type".
        type = json.optInt("type");
        id = json.optString("id");
        tips = json.optString("tips");
        quota = json.optString("quota");
        minRecharge = json.optInt("min_recharge");
        expireTime = json.optString("expire_time");
    }

    /**
     * Receives the coupon; the answer's message tells the user how it went.
     */
    public void requestDetail(ResultCallback<ExchangeResponse> callback) {
        // Sends only the coupon id plus the session fields; the callback gets the raw answer.
        CouponProvider.request(RECEIVE_URL).addBodyParam("id", id)
                .executeAsync(ExchangeResponse.class, callback);
    }
}

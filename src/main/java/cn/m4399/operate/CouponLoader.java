/*
 * Posts the user state, device info and game key to the coupon banner endpoint, then parses the
 * answer into a CouponInfo that is handed to the caller's callback.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/**
 * The coupon banner of the channel page: whether the user has coupons to receive, and which one the
 * coupon list opens at.
 */
public class CouponLoader {
    private static final String BANNER_URL = "https://m.gameapi.example/openapiv2/gbcoupon-payBanner.html";

    public static class CouponInfo implements ResponseParser {
        public String name;
        public boolean isCoupon;
        public String topCid;

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // The answer counts as a success only when its "code" equals 200 and a "result" entry
            // exists; the status code argument is not consulted.
            return new JsonChecker().equalsTo(200, "code").exists("result").check(json);
        }

        @Override
        public void parse(JSONObject json) {
            name = json.optString("name");
            // Only is_coupon 1 marks coupons to receive; 0, any other number or an absent key
            // gives false.
            isCoupon = json.optInt("is_coupon") == 1;
            topCid = json.optString("top_cid");
        }
    }

    public static void fetchCoupon(Activity activity, ResultCallback<CouponInfo> callback) {
        OperateSession session = OperateSession.getInstance();
        NetworkRequest.post().setUrl(BANNER_URL)
                .addBodyParam("state", session.getUserModel().state)
                .addBodyParam("device", session.getDeviceInfo())
                .addBodyParam("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .executeAsync(CouponInfo.class, callback);
    }
}

/*
 * Holds the coupons fetched for an order amount and answers lookups and filters over that one
 * list; fetchDetail asks what a paid order earned. Every request starts from request(), which adds
 * the user's state, the device description and the game key. Coupon and CouponDetail build their
 * own requests with it too.
 */
package cn.m4399.operate.recharge.coupon;

import android.text.TextUtils;

import cn.m4399.operate.ExchangeResponse;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Predicate;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's pay coupons usable for the current order, and the coupon an order earned once paid.
 */
public class CouponProvider {
    private static final String LIST_URL = "https://m.gameapi.example/openapiv2/gbcoupon-payList.html";
    private static final String REWARD_URL = "https://m.gameapi.example/openapiv2/gbcoupon-payReward.html";

    /**
     * getCoupons hands out this same list, so a later fetchCoupons clears and refills what callers
     * hold.
     */
    private final List<Coupon> coupons = new ArrayList<>();

    public List<Coupon> getCoupons() {
        return coupons;
    }

    public boolean hasCoupons() {
        return !coupons.isEmpty();
    }

    /**
     * @return null for an empty id or one not in the list.
     */
    public Coupon getCoupon(String id) {
        // A null or empty id gives null; with duplicate ids the first one in the list wins.
        if (!TextUtils.isEmpty(id)) {
            for (Coupon coupon : coupons) {
                if (id.equals(coupon.id)) return coupon;
            }
        }
        return null;
    }

    public List<Coupon> filterCoupons(Predicate<Coupon> filter) {
        // Builds a new list in the stored order and leaves the held list unchanged.
        List<Coupon> found = new ArrayList<>();
        for (Coupon coupon : coupons) {
            if (filter.test(coupon)) found.add(coupon);
        }
        return found;
    }

    /**
     * Replaces the list with the user's coupons for an order of this money; a failed request
     * leaves it empty.
     */
    public void fetchCoupons(int money, final ResultCallback<Void> callback) {
        // Cleared before the request is sent, so until the answer arrives hasCoupons is false and
        // getCoupon returns null.
        coupons.clear();
        request(LIST_URL).addBodyParam("money", String.valueOf(money))
                .executeAsync(ExchangeResponse.class, new ResultCallback<ExchangeResponse>() {
                    @Override
                    public void onResult(AlResult<ExchangeResponse> result) {
                        if (result.success()) {
                            JSONArray list = result.data().getData().optJSONArray("coupons");
                            // A missing coupons array adds nothing, and the fetch still reports
                            // success.
                            for (int i = 0; list != null && i < list.length(); i++) {
                                coupons.add(new Coupon(list.optJSONObject(i)));
                            }
                        }
                        // Carries only the status; callers read the coupons from the list.
                        callback.onResult(new AlResult<Void>(result));
                    }
                });
    }

    /**
     * The coupon a paid order with this mark earned; data is null when it earned none.
     */
    public void fetchDetail(String mark, final ResultCallback<CouponDetail> callback) {
        request(REWARD_URL).addBodyParam("mark", mark)
                .executeAsync(ExchangeResponse.class, new ResultCallback<ExchangeResponse>() {
                    @Override
                    public void onResult(AlResult<ExchangeResponse> result) {
                        // A detail is built only from a successful answer whose data has "type";
                        // for example, data {} gives success with a null detail.
                        JSONObject data = result.success() ? result.data().getData() : null;
                        CouponDetail detail = data != null && data.has("type") ? new CouponDetail(data) : null;
                        callback.onResult(new AlResult<>(result, detail));
                    }
                });
    }

    static NetworkRequest request(String url) {
        OperateSession session = OperateSession.getInstance();
        // The game key is read from OperateCenter's config, and the state and device from the
        // session's current user.
        return NetworkRequest.post().setUrl(url)
                .addBodyParam("state", session.getUserModel().state)
                .addBodyParam("device", session.getDeviceInfo())
                .addBodyParam("game_key", OperateCenter.getInstance().getConfig().getGameKey());
    }
}

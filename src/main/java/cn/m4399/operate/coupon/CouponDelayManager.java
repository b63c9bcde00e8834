/*
 * Keeps a map of seconds left per delayed coupon, keyed "uid-couponId" so several users share one
 * map, and mirrors it into preferences as a JSON object. The constructor reloads that object,
 * fetch merges the server's entries for the current user and saves them, and getDelaySeconds and
 * getAvailable read only the entries whose key starts with the current user's uid and a dash.
 */
package cn.m4399.operate.coupon;

import cn.m4399.operate.Preferences;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpResponse2;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Coupons the user receives after some play time: the seconds left for each, keyed by
 * "uid-couponId" and kept across starts.
 */
public class CouponDelayManager {
    private static final String DELAY_URL = "https://m.gameapi.example/openapiv2/gbcoupon-delay.html";
    private static final String KEY_DELAYS = "key_coupon_delays";

    /**
     * Values are seconds; entries of other users stay in the map, and in the saved JSON, until
     * clear runs.
     */
    private final Map<String, Integer> delays = new HashMap<>();

    public CouponDelayManager() {
        try {
            // A saved object that fails to parse, or a value that is not an int, ends the loop at
            // that point; the entries read before it stay in the map.
            JSONObject saved = new JSONObject(Preferences.getString(KEY_DELAYS, "{}"));
            for (Iterator<String> keys = saved.keys(); keys.hasNext(); ) {
                String key = keys.next();
                delays.put(key, saved.getInt(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Map<String, Integer> getCouponDelays() {
        // Returns the live map itself, not a copy; changes made through it reach the preferences
        // only once refresh runs.
        return delays;
    }

    /**
     * Saves the delays, after the page or the server changed them.
     */
    public void refresh() {
        Preferences.putString4(KEY_DELAYS, new JSONObject(delays).toString());
    }

    /**
     * Asks the server for the current user's delayed coupons and stores them.
     */
    public void fetch(final ResultCallback<HttpResponse2> callback) {
        final OperateSession session = OperateSession.getInstance();
        // The uid is read before the request is sent, so the answer is filed under the user who
        // was current when fetch was called.
        final String uid = session.getUserModel().uid;
        NetworkRequest.post().setUrl(DELAY_URL)
                .addBodyParam("device", session.getDeviceInfo())
                .addBodyParam("state", session.getUserModel().state)
                .executeAsync(new ResultCallback<HttpResponse2>() {
                    @Override
                    public void onResult(AlResult<HttpResponse2> result) {
                        JSONObject body = result.data() == null ? null : result.data().getBodyJson();
                        JSONObject data = body == null ? null : body.optJSONObject("result");
                        if (data != null) {
                            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                                String id = keys.next();
                                // Entries are merged: coupons missing from the answer keep their
                                // old seconds, and a value that is not a number becomes 0, which
                                // getDelaySeconds skips.
                                delays.put(uid + "-" + id, data.optInt(id));
                            }
                            refresh();
                        }
                        // Runs on success and on failure alike, after any save, with the result
                        // exactly as received.
                        callback.onResult(result);
                    }
                });
    }

    /**
     * @return the fewest seconds left among the current user's delayed coupons, 0 when none.
     */
    public int getDelaySeconds() {
        final String prefix = OperateSession.getInstance().getUserModel().uid + "-";
        int min = 0;
        for (Map.Entry<String, Integer> e : delays.entrySet()) {
            // Zero and negative values are skipped, and min == 0 means "none found yet"; for this
            // user's values 30, 0 and 12 the loop ends with 12.
            if (e.getKey().startsWith(prefix) && e.getValue() > 0 && (min == 0 || e.getValue() < min)) {
                min = e.getValue();
            }
        }
        return min;
    }

    /**
     * @return the current user's delayed coupons and their seconds left, as the page reads them.
     */
    public JSONObject getAvailable() {
        final String prefix = OperateSession.getInstance().getUserModel().uid + "-";
        JSONObject available = new JSONObject();
        for (Map.Entry<String, Integer> e : delays.entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                try {
                    // Keys keep their "uid-" prefix, as stored.
                    available.put(e.getKey(), e.getValue());
                } catch (JSONException ignored) {
                }
            }
        }
        return available;
    }

    public void clear() {
        // Drops the entries of every user, not just the current one, then saves the empty object.
        delays.clear();
        refresh();
    }
}

/*
 * Gets the current user's available balance from a payment endpoint and keeps it for five minutes.
 * fetchBalance answers from the cache while it is fresh; otherwise it swaps in an empty cache,
 * posts a request built from the session user and the pay info, and on success replaces the cache
 * with the parsed response. BalanceCache is both the cache and the response parser, so a
 * successful request yields a ready cache object. getBalance reads whichever cache is currently
 * held, which is -1.0 while a fetch is pending.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.ResponseParser;

import java.net.HttpURLConnection;

import org.json.JSONObject;

class BalanceProvider {
    private BalanceCache cache = new BalanceCache();

    private NetworkRequest buildBalanceRequest() {
        UserModel user = OperateSession.getInstance().getUserModel();
        return NetworkRequest.post().setUrl("https://pay.my.example/sdk_pay_notify.php")
                .addBodyParam("ac", "amount")
                .addBodyParam("uid", user.uid)
                .addBodyParam("token", user.accessToken)
                .addBodyParam("game_union", RechargeManager.getInstance().getPayInfo().gameUnion);
    }

    double getBalance() {
        return cache.balance;
    }

    void resetCache() {
        cache = new BalanceCache();
    }

    void fetchBalance(final ResultCallback<Double> callback) {
        if (cache.isFresh()) {
            callback.onResult(new AlResult<>(AlResult.OK, cache.balance));
            return;
        }

        // Dropping the old cache first means a failed request reports -1.0 rather than a stale
        // balance.
        cache = new BalanceCache();
        NetworkRequest request = buildBalanceRequest();
        ResultCallback<BalanceCache> inner = new ResultCallback<BalanceCache>() {
            @Override
            public void onResult(AlResult<BalanceCache> result) {
                if (result.success()) {
                    cache = result.data();
                }
                // On failure the empty cache from before the request is still held, so the caller
                // receives -1.0.
                callback.onResult(new AlResult<>(result, cache.balance));
            }
        };
        request.executeAsync(BalanceCache.class, inner);
    }

    /**
     * Cache for balance which is valid for 5 minutes.
     */
    static class BalanceCache implements ResponseParser {
        /**
         * 5 * 60 * 1000 = 300000 ms.
         */
        private static final long CACHE_DURATION_MS = 5 * 60 * 1000;
        private static final double ZERO_AMOUNT = 0.0;
        private static final double INVALID_AMOUNT = -1.0;

        long expireTime;
        double balance = INVALID_AMOUNT;

        @Override
        public boolean isSuccess(int code, JSONObject result) {
            // A response counts as success only with HTTP 200 and the JsonChecker equality test
            // between "success" and the "stat" field passing.
            return code == HttpURLConnection.HTTP_OK &&
                    new JsonChecker().equalsTo("success", "stat").check(result);
        }

        @Override
        public void parse(JSONObject payload) {
            JSONObject amount = payload.optJSONObject("amount");
            if (amount != null) {
                // A missing amount key gives -1.0, which isFresh treats as not cached.
                balance = amount.optDouble("u_avallable_amount", INVALID_AMOUNT);
                expireTime = System.currentTimeMillis() + CACHE_DURATION_MS;
            } else {
                // Without an amount object the balance is 0.0 but expireTime stays 0, so a zero
                // balance is never cached and the next fetch asks again.
                balance = ZERO_AMOUNT;
            }
        }

        public boolean isFresh() {
            // For example, a parse at time T sets expireTime to T + 300000, so the cache serves
            // calls until five minutes later.
            return balance != INVALID_AMOUNT && System.currentTimeMillis() < expireTime;
        }
    }
}

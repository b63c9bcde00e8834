/*
 * Answers whether the current user may recharge under the test switch from the pay config. With
 * the switch off, the answer is a successful false. A uid already found white in this process gets
 * a successful true from the static set. Otherwise a POST with the user's state and device info
 * asks the server. isWhitelisted reads only the last parsed response, not the set.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

class RechargeWhitelist {
    private static final String WHITELIST_URL = "https://m.pay-api.example/openapiv2/pay-virtualRecharge.html";
    /**
     * Uids found on the whitelist in this process.
     */
    protected static final Set<String> whiteUids = new HashSet<>();
    /**
     * Set only from a successful server reply; cached and switched-off answers leave it as it was.
     */
    private WhitelistResponse response;

    private static class WhitelistResponse implements ResponseParser {
        boolean isWhite;

        @Override
        public boolean isSuccess(int status, JSONObject json) {
            // Success needs a code of 200 and a result key in the JSON.
            return new JsonChecker()
                    .equalsTo(200, "code")
                    .exists("result").check(json);
        }

        @Override
        public void parse(JSONObject json) {
            // Only is_white equal to 1 counts as white; a missing key reads as 0.
            isWhite = json.optInt("is_white", 0) == 1;
        }
    }

    void requestWhitelist(final ResultCallback<Boolean> callback) {
        final OperateSession session = OperateSession.getInstance();
        final UserModel user = session.getUserModel();

        // Check whitelist switch from pay config.
        final boolean switched = RechargeManager.getInstance().getPayInfo().bzTestSwitched;
        Logger.debugFormat("%s, %s, %s", whiteUids, switched, user.uid);

        // Switch off: not whitelisted
        if (!switched) {
            callback.onResult(new AlResult<>(AlResult.OK, false));
            return;
        }

        // Check whitelist: uids have been stored if user allowed before in this process.
        if (whiteUids.contains(user.uid)) {
            callback.onResult(new AlResult<>(AlResult.OK, true));
            return;
        }

        final NetworkRequest request = NetworkRequest.post()
                .setUrl(WHITELIST_URL)
                .addBodyParam("state", user.state)
                .addBodyParam("device", session.getDeviceInfo());

        final ResultCallback<WhitelistResponse> responseCallback = new ResultCallback<WhitelistResponse>() {
            @Override
            public void onResult(AlResult<WhitelistResponse> result) {
                if (result.success()) {
                    response = result.data();
                    if (response.isWhite) {
                        // Only white uids are cached, so a user found not white is asked again on
                        // the next call.
                        whiteUids.add(user.uid);
                    }
                    callback.onResult(new AlResult<>(result, response.isWhite));
                } else {
                    // A failed request still answers the callback, with false as its value.
                    callback.onResult(new AlResult<>(result, false));
                }
            }
        };
        request.executeAsync(WhitelistResponse.class, responseCallback);
    }

    boolean isWhitelisted() {
        return response != null && response.isWhite;
    }
}

/*
 * Asks the server, with the current user's uid and the device info, whether a red dot applies, and
 * reports a yes or no to the caller's callback once the asynchronous POST finishes.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.HashMap;

/**
 * Checks whether the red dot should be shown for the current user.
 */
class RedDotChecker {
    private static final String GAME_REDDOT_URL = "https://api.example/openapiv2/game-reddot.html";

    void requestRedDot(final ResultCallback<Void> callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", OperateSession.getInstance().getUserModel().uid);
        params.put("device", OperateSession.getInstance().getDeviceInfo());

        NetworkRequest.post().setUrl(GAME_REDDOT_URL)
                .addBodyParams(params)
                .executeAsync(ExchangeResponse.class, new ResultCallback<ExchangeResponse>() {
                    @Override
                    public void onResult(AlResult<ExchangeResponse> result) {
                        // OK needs a successful request, code 200 and a true result in the data; a
                        // missing result key, any other code or a failed request all give BAD, so
                        // the callback never sees error details.
                        if (result.success() && result.code() == 200
                                && result.data().getData().optBoolean("result", false)) {
                            callback.onResult(AlResult.OK);
                        } else {
                            callback.onResult(AlResult.BAD);
                        }
                    }
                });
    }

}

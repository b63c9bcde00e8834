/*
 * Asks the notice endpoint for the game's newest notice, posting the device info and the user's
 * state, and hands the answer to the caller's callback when the request finishes.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

/**
 * The game's newest notice, prompted beside the floating ball: data.time, title, content and url.
 */
class NoticeApi {
    private static final String NOTICE_URL = "https://m.openapi.example/openapiv2/fab-notice.html";

    /**
     * Succeeds only while the game has a notice.
     */
    void request(final ResultCallback<ExchangeResponse> callback) {
        OperateSession session = OperateSession.getInstance();
        NetworkRequest.post().setUrl(NOTICE_URL)
                .addBodyParam("device", session.getDeviceInfo())
                .addBodyParam("state", session.getUserModel().state)
                .executeAsync(ExchangeResponse.class, new ResultCallback<ExchangeResponse>() {
                    @Override
                    public void onResult(AlResult<ExchangeResponse> result) {
                        // A reply that failed, or that came back with any code other than 200, is
                        // replaced by a failed result keeping the same code and message, so the
                        // caller sees success only for a 200 answer.
                        callback.onResult(result.success() && result.code() == 200 ? result
                                : new AlResult<ExchangeResponse>(result.code(), false, result.message()));
                    }
                });
    }
}

/*
 * Fetches a server-provided tips string for a key and hands it to the callback on success;
 * failures are dropped without calling back.
 */
package cn.m4399.operate.account.verify;

import cn.m4399.operate.ExchangeResponse;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

import org.json.JSONObject;

public class TipsFetcher {

    private static final String LABEL_URL = "https://m.sdk-api.example/openapiv2/label-index.html";

    static void fetchTips(String key, final ResultCallback<String> callback) {
        NetworkRequest.post()
                .setUrl(LABEL_URL)
                .addBodyParam("device", OperateSession.getInstance().getDeviceInfo())
                .addBodyParam("key", key)
                .executeAsync(ExchangeResponse.class, new ResultCallback<ExchangeResponse>() {
                    @Override
                    public void onResult(AlResult<ExchangeResponse> ret) {
                        // Both the success flag and code 200 must hold. Otherwise the callback
                        // never fires, so callers must not wait on it.
                        if (!ret.success() || ret.code() != 200) {
                            return;
                        }
                        JSONObject data = ret.data().getData();
                        // optString returns an empty string, not null, when the payload has no
                        // tips entry.
                        callback.onResult(new AlResult<String>(AlResult.OK, data.optString("tips")));
                    }
                });
    }
}

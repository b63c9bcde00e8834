/*
 * Sends one statistics event from the SDK's screens as an asynchronous POST to the click url in
 * the session's config. The POST carries the device info, the user's login state, the event number
 * and its data, and nothing is done with the answer.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

/**
 * Reports a click or display event of the SDK's screens to the statistics click url of the config;
 * the answer is ignored.
 */
public class StatReporter {

    public static void report(int event) {
        report(event, "");
    }

    public static void report(int event, String data) {
        final OperateSession session = OperateSession.getInstance();
        final ConfigModel config = session.getConfig();
        // Nothing is sent before a config is loaded, while statistics are switched off, or when
        // the config gives no click url.
        if (config == null || !config.statistics.switched || TextUtils.isEmpty(config.statistics.clickUrl)) {
            return;
        }
        NetworkRequest.post().setUrl(config.statistics.clickUrl)
                .addBodyParam("device", session.getDeviceInfo())
                .addBodyParam("state", session.getUserModel().state)
                .addBodyParam("event", String.valueOf(event))
                .addBodyParam("data", data)
                .executeAsync(ExchangeResponse.class, new ResultCallback<ExchangeResponse>() {
                    @Override
                    public void onResult(AlResult<ExchangeResponse> result) {
                    }
                });
    }
}

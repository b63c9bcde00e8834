/*
 * Fetches the ClientConfig from the server and keeps the last valid one in cachedConfig.
 * loadConfig and loadCurrentConfig behave the same: a valid cache is handed back at once with code
 * 0, otherwise a request is made. requestConfig wraps the caller's callback so that a successful
 * response is cached only when valid, and an invalid one becomes error 180. Every failure is
 * reported before the caller sees it. resetConfig drops the cache and requests again with
 * reset=true, only logging the outcome.
 */
package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.ErrorEventBuilder;
import cn.m4399.operate.ReportRequest;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

import org.json.JSONObject;

class ClientConfigLoader {
    private static final String CONFIG_ACTION = "get_config";
    private static final String CONFIG_PATH = "user/sdk/android/v1.0/oneKey-config.html";
    /**
     * Built once by buildConfigUrl and then reused, so the app id, package name and host are fixed
     * after the first request.
     */
    private String configUrl;

    private ClientConfig cachedConfig;

    void loadConfig(final ResultCallback<ClientConfig> callback) {
        if (cachedConfig == null || !cachedConfig.valid()) {
            requestConfig(callback, false);
        } else {
            Logger.debugFormat("1.1.2 ****** Use cached client config: %s", cachedConfig);
            Logger.logChunked("1.1.2 ====== Use cached client config");
            callback.onResult(new AlResult<>(0, true,
                    "", cachedConfig));
        }
    }

    /**
     * Use the current client config if it is valid, otherwise request it.
     */
    void loadCurrentConfig(final ResultCallback<ClientConfig> callback) {
        if (cachedConfig == null || !cachedConfig.valid()) {
            requestConfig(callback, false);
        } else {
            Logger.debugFormat("****** 1.1.3 Use current client config: %s", cachedConfig);
            Logger.logChunked("====== 1.1.3 Use current client config");
            callback.onResult(new AlResult<>(0, true,
                    "", cachedConfig));
        }
    }

    void resetConfig() {
        // The cache is cleared first, so any load made while the reset request is in flight starts
        // its own request.
        cachedConfig = null;
        requestConfig(new ResultCallback<ClientConfig>() {
            @Override
            public void onResult(AlResult<ClientConfig> result) {
                Logger.debugFormat("****** 6 reset client config: %s", cachedConfig);
            }
        }, true);
    }

    private void requestConfig(final ResultCallback<ClientConfig> callback, boolean isReset) {
        NetworkRequest request = NetworkRequest.get()
                .setUrl(buildConfigUrl())
                .addQueryParam("reset", String.valueOf(isReset));
        ResultCallback<ClientConfig> tmp = new ResultCallback<ClientConfig>() {
            @Override
            public void onResult(AlResult<ClientConfig> result) {
                Logger.debugFormat("****** 1.1.1 Init config callback: %s", result);
                Logger.errorFormat("====== 1.1.1 Init config callback: %s", result.success());
                // Success here comes from ClientConfig.isSuccess; the config may still lack a
                // provider object.
                if (result.success()) {
                    ClientConfig config = result.data();
                    if (!config.valid()) {
                        // The caller receives this replacement error instead of the successful but
                        // invalid result, and the return skips the second callback call.
                        result = new AlResult<>(180,
                                false, ResourceUtils.getStringId("m4399_login_error_config_miss"));
                        reportResult(result);
                        callback.onResult(result);
                        return;
                    }
                    // Now is ready
                    cachedConfig = config;
                } else {
                    reportResult(result);
                }
                callback.onResult(result);
            }
        };
        request.executeAsync(ClientConfig.class, tmp);
    }

    private String buildConfigUrl() {
        if (configUrl == null) {
            String cid = OneKeyLogin.getInstance().getAppId();
            String pn = AppEnvUtils.getPackageName2();
            StringBuilder builder = new StringBuilder();
            builder.append(AppEnvUtils.getApiHost())
                    .append("/")
                    .append(CONFIG_PATH)
                    .append("?clientId=").append(cid)
                    .append("&packageName=").append(pn)
                    .append("&sign=").append(AppEnvUtils.sign(cid, pn));
            configUrl = builder.toString();
        }

        return configUrl;
    }

    private void reportResult(AlResult<?> result) {
        JSONObject report = new ErrorEventBuilder()
                .setAction(CONFIG_ACTION)
                .setResult(result)
                .build();
        ReportRequest.reportError(report);
    }
}

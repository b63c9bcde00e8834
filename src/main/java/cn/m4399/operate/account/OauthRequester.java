/*
 * Sends the oauth requests used by the login flows and probes login page urls. requestOauth
 * resumes a given user, and requestOauthPage fetches the page model and reports unexpected
 * failures. validateMainUrl starts a two-step chain: UrlValidateCallback and
 * BackupUrlValidateCallback call validateUrl again for the backup url, and the caller gets the url
 * that worked.
 */
package cn.m4399.operate.account;

import android.os.Build;

import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.ExchangeResponse;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.HashMap;
import java.util.Map;

class OauthRequester {
    private static final String OAUTH_URL = "https://m.sdkapi.example/openapiv2/oauth.html";

    /**
     * Posts the device info, the user's state and the stored login type as source; the reply is
     * parsed as OauthModel for the caller.
     */
    void requestOauth(UserModel user, ResultCallback<OauthModel> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("device", OperateSession.getInstance().getDeviceInfo()); // 本地设备信息
        params.put("state", user.state);
        params.put("source",
                Preferences.getString("key_login_type", "4399"));

        NetworkRequest.post().setUrl(OAUTH_URL)
                .addBodyParams(params)
                .executeAsync(OauthModel.class, callback);
    }

    /*
     * Sends a request to fetch the oauth view model, with the current user's
     * state when asked; failures other than network errors are reported.
     */
    void requestOauthPage(boolean silent, final ResultCallback<OauthModel> callback) {
        Map<String, String> params = new HashMap<>();
        OperateSession session = OperateSession.getInstance();
        params.put("device", session.getDeviceInfo()); // 本地设备信息
        params.put("usernames", AccountHistory.loadAccounts());
        // Only silent requests carry the current user's state, which lets LoginManager.login
        // detect a still-valid session.
        if (silent) {
            params.put("state", session.getUserModel().state);
        }
        params.put("top_bar", "1");

        NetworkRequest.post().setUrl(OAUTH_URL).addBodyParams(params)
                .executeAsync(OauthModel.class, new ResultCallback<OauthModel>() {
                    @Override
                    public void onResult(AlResult<OauthModel> result) {
                        // Network errors are not reported; any other failure is reported with the
                        // full request parameters. The result is forwarded to the caller in every
                        // case.
                        if (!result.success() && !result.isNetworkError()) {
                            new ErrorReporter()
                                    .setAction("login.web.request_url")
                                    .setStatusCode(result.code())
                                    .setErrorResponse(result.message())
                                    .setParams(params)
                                    .report();
                        }
                        callback.onResult(result);
                    }
                });
    }

    void validateMainUrl(final String main, final String backup, final ResultCallback<String> callback) {
        validateUrl("login.web.validate_main", main, new UrlValidateCallback(this, callback, main, backup));
    }

    /**
     * Answers only AlResult.OK or AlResult.BAD, never the HEAD response itself.
     */
    void validateUrl(final String action, final String url, final ResultCallback<Void> callback) {
        // Example: on API 21 a failed HEAD reports the action, url, code and message, then answers
        // BAD; on API 19 the else branch answers OK without any request.
        if (Build.VERSION.SDK_INT > 19) {
            // Perform a HEAD request to check that the url can be reached.
            NetworkRequest.head().setUrl(url).executeAsync(ExchangeResponse.class,
                    new ResultCallback<ExchangeResponse>() {
                        @Override
                        public void onResult(AlResult<ExchangeResponse> result) {
                            if (result.success()) {
                                callback.onResult(AlResult.OK);
                            } else {
                                new ErrorReporter()
                                        .setAction(action)
                                        .setUrl(url)
                                        .setStatusCode(result.code())
                                        .setErrorResponse(result.message())
                                        .report();
                                callback.onResult(AlResult.BAD);
                            }
                        }
                    });
        } else {
            // Older platforms skip the check.
            callback.onResult(AlResult.OK);
        }
    }
}

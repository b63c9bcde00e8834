/*
 * Runs a pre-login step against a one-key login backend and caches the last parsed PreLoginResult
 * as shared state. init stores the config and starts a pre-login whose code and message are
 * forwarded to an EventListener. requestPreLogin reuses a cached success or runs a new pre-login,
 * and resetToken drops the cache before refreshing it. Every run goes through preLogin, which
 * reports elapsed time on success or an error event on failure before calling back. init must run
 * first, since preLogin reads config.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.onekey.main.ClientConfig;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;

import org.json.JSONObject;

class CmccPreLogin {
    private static final int PRELOGIN_REQUEST_CODE = 111;

    /**
     * Assigned only by init; preLogin dereferences it.
     */
    ClientConfig config;
    /**
     * Replaced by every pre-login response and null until the first one arrives.
     */
    PreLoginResult preLoginResult;

    void init(final ClientConfig config, final EventListener listener) {
        this.config = config;
        preLogin(new JsonCallback2() {
            @Override
            public void onResult(int state, JSONObject json) {
                Logger.errorFormat("====== 1.2 Pre-Login CmUnion SDK: %s", isPreLoginValid());
                Logger.debugFormat("****** 1.2 Pre-Login CmUnion SDK: %s", json);

                // The inner callback in preLogin assigns preLoginResult just before this runs, so
                // it is non-null here.
                listener.onEvent(preLoginResult.code, preLoginResult.message);
            }
        });
    }

    void requestPreLogin(final ResultCallback<PreLoginResult> callback) {
        // A cached success skips the network call; the callback then gets a plain OK result
        // without the stored code or message.
        if (isPreLoginValid()) {
            Logger.logChunked("====== 2.1.0 CmUnion use current preLogin state");
            callback.onResult(new AlResult<PreLoginResult>(AlResult.OK));
            return;
        }

        preLogin(new PreLoginCallback(this, callback));
    }

    void resetToken() {
        // Drops the previous result before the new request, so isPreLoginValid no longer checks
        // the old one.
        preLoginResult = new PreLoginResult();
        preLogin(new JsonCallback2() {
            @Override
            public void onResult(int state, JSONObject json) {
                Logger.errorFormat("====== 5.0 CmUnion reset token: %s", isPreLoginValid());
                Logger.debugFormat("****** 5.0 CmUnion reset token: %s", json);
            }
        });
    }

    private void preLogin(final JsonCallback2 callback) {
        // The event is started before the call, so reportElapsed measures the round trip.
        final LoginEvent event =
                new LoginEvent()
                        .setFilter("cmcc", config.cmId())
                        .setAction("pre_login")
                        .start();

        // The carrier code is read once, before the asynchronous call, and is used only in the
        // error report.
        final String mnc = cn.m4399.operate.account.onekey.main.MNC.value();
        CmLoginImpl.getInstance().preLogin(config.cmId(), config.cmKey(), new JsonCallback2() {
            @Override
            public void onResult(int state, JSONObject json) {
                // The result is stored before the callback runs, so callbacks such as
                // PreLoginCallback can read it through the owner.
                preLoginResult = PreLoginResult.parse(json);

                if (preLoginResult.isSuccess()) {
                    event.reportElapsed();
                } else {
                    ErrorEventBuilder err = new ErrorEventBuilder()
                            .setAction("pre_login")
                            .put("p3rdErr", json)
                            .setProvider("cmcc", "5.9.3", mnc,
                                    config.cmId());
                    ReportRequest.reportError(err.build());
                }
                // Runs on both success and failure, passing on the raw state and JSON.
                callback.onResult(state, json);
            }
        }, PRELOGIN_REQUEST_CODE);
    }

    final boolean isPreLoginValid() {
        // False before any response has arrived and after a failed one.
        return preLoginResult != null && preLoginResult.isSuccess();
    }

    /**
     * Needs a response to have arrived first; otherwise preLoginResult is null and this throws
     * NullPointerException.
     */
    PreLoginStatus getLoginParams() {
        return new PreLoginStatus(preLoginResult.code, preLoginResult.data, "");
    }
}

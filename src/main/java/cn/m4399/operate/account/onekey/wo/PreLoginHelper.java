/*
 * Keeps the latest pre-login status from the UniAccountHelper SDK and refreshes it on demand.
 * requestPreLogin runs the SDK call, stores the parsed response and reports elapsed time or an
 * error before calling its listener. initPreLogin stores the app key, makes the first request and
 * passes the code to an event listener. ensurePreLogin reuses a still-valid status or requests a
 * new one, and preLoginSilently resets the status and refreshes it without a caller. The remaining
 * getters read the stored status.
 */
package cn.m4399.operate.account.onekey.wo;

import cn.m4399.operate.ErrorEventBuilder;
import cn.m4399.operate.EventListener;
import cn.m4399.operate.LoginEvent;
import cn.m4399.operate.ReportRequest;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;

import com.unicom.xiaowo.account.shield.ResultListener;

class PreLoginHelper {
    /**
     * Null until the first response arrives; preLoginSilently replaces it with a failed-state
     * object while a refresh is in flight.
     */
    private PreLoginStatus preLoginStatus;
    private String appKey;

    void initPreLogin(String appKey, final EventListener listener) {
        this.appKey = appKey;

        requestPreLogin(new ResultListener() {
            @Override
            public void onResult(String response) {
                Logger.errorFormat("====== 1.2 Pre-Login XiaoWo SDK: %s", hasValidPreLogin());
                Logger.debugFormat("****** 1.2 Pre-Login XiaoWo SDK: %s", response);
                // The status read here was stored by requestPreLogin before it called this
                // listener.
                listener.onEvent(preLoginStatus.resultCode, preLoginStatus.resultMsg);
            }
        });
    }

    private void requestPreLogin(final ResultListener listener) {
        final LoginEvent event
                = new LoginEvent().setFilter("wo", appKey).setAction("pre_login").start();

        final String p3rdMNC = MNC.value();
        // LOGIN_TIMEOUT_MS (10,000 ms) bounds the SDK call, and the MNC value captured above goes
        // into any error report.
        WoLoginProvider.getSdkHelper().login(WoLoginProvider.LOGIN_TIMEOUT_MS, new ResultListener() {
            @Override
            public void onResult(String response) {
                // Assigned before reporting and before the caller's listener runs, so every
                // callback sees this response.
                preLoginStatus = PreLoginStatus.parse(response);
                if (preLoginStatus.isValid()) {
                    event.reportElapsed();
                } else {
                    final ErrorEventBuilder builder = new ErrorEventBuilder()
                            .setAction("pre_login")
                            .put("p3rdErr", (Object) response)
                            .setProvider("wo", "5.2.2", p3rdMNC, appKey);

                    ReportRequest.reportError(builder.build());
                }
                listener.onResult(response);
            }
        });
    }

    void ensurePreLogin(final ResultCallback<PreLoginStatus> callback) {
        // A cached status is reused only while its code is 0 and it has not expired; otherwise a
        // new request is made. The OK result carries no data, so callers read the state through
        // the getters.
        if (hasValidPreLogin()) {
            Logger.logChunked("====== 2.1.0 Wo SDK use current preLogin state");
            callback.onResult(new AlResult<>(AlResult.OK));
            return;
        }

        requestPreLogin(new ResultListener() {
            @Override
            public void onResult(String response) {
                Logger.errorFormat("====== 2.1.1 Wo SDK preLogin: %s", hasValidPreLogin());
                Logger.debugFormat("****** 2.1.1 Wo SDK preLogin: %s", response);
                callback.onResult(new AlResult<>(
                        preLoginStatus.resultCode, preLoginStatus.isValid(), preLoginStatus.resultMsg));
            }
        });
    }

    void preLoginSilently() {
        // Resetting first makes hasValidPreLogin false until the new response lands, so an
        // ensurePreLogin call made in between starts its own request.
        preLoginStatus = new PreLoginStatus();
        requestPreLogin(new ResultListener() {
            @Override
            public void onResult(String response) {
                Logger.errorFormat("====== 5.0 Wo SDK preLogin: %s", hasValidPreLogin());
                Logger.debugFormat("****** 5.0 Wo SDK preLogin: %s", response);
            }
        });
    }

    String getMobile() {
        return preLoginStatus != null ? preLoginStatus.mobile : "";
    }

    String getAccessCode() {
        return preLoginStatus != null ? preLoginStatus.accessCode : "";
    }

    /**
     * Needs a completed request, because preLoginStatus is dereferenced without a null check.
     */
    cn.m4399.operate.PreLoginStatus getPreLoginInfo() {
        return new cn.m4399.operate.PreLoginStatus(
                preLoginStatus.resultCode, preLoginStatus.operatorType, preLoginStatus.mobile);
    }

    private boolean hasValidPreLogin() {
        return preLoginStatus != null && preLoginStatus.isValid();
    }
}

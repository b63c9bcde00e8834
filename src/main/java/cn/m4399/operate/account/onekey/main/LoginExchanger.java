/*
 * Exchanges a one-key login token for a user session by posting form parameters to a server URL
 * and routing the parsed LoginUser to the caller's callbacks. Both exchange methods create and
 * start an event before the request. On failure they end the login through OneKeyLogin.finishLogin
 * and send an error report. On result code 100 they report the elapsed time and deliver the login
 * info. The state set through setState is read by both the events and the error reports, so it
 * should be set before either exchange method is called.
 */
package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.AccountSelectListener;
import cn.m4399.operate.ErrorEventBuilder;
import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.LoginEvent;
import cn.m4399.operate.LoginInfo2;
import cn.m4399.operate.ReportRequest;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.Map;

import org.json.JSONObject;

public class LoginExchanger {
    /**
     * MULTI_LOGIN is used only for the error reports of exchangeMultiToken, because
     * newRequestBuilder always tags events with LOGIN.
     */
    private static final String LOGIN = "login";
    private static final String MULTI_LOGIN = "multi_login";
    private final String appId;
    private final String appKey;
    private final String device;
    /**
     * Unlike the other fields this is mutable and is read each time an event or report is built,
     * so a later setState affects only later reports.
     */
    private String state;

    public LoginExchanger(String appId, String appKey, String device) {
        this.appId = appId;
        this.appKey = appKey;
        this.device = device;
    }

    /**
     * The caller is told through finishLogin before the report is built; the report carries the
     * app id, key, device and current state together with the failed result.
     */
    private void reportFailure(LoginCallback listener, AlResult<LoginUser> error, String action) {
        OneKeyLogin.finishLogin(listener, error.code(), error.message());
        JSONObject event = new ErrorEventBuilder().setAction(action).setResult(error)
                .setLoginInfo(appId, appKey, device, state).build();
        ReportRequest.reportError(event);
    }

    /**
     * A fresh event is created and started for every exchange, before the network request, and
     * reportElapsed is reached only on code 100.
     */
    private LoginEvent newRequestBuilder() {
        return new LoginEvent().setFilter(appId, state).setAction(LOGIN).start();
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * The callback runs asynchronously and each response takes exactly one branch: a failure
     * report, a finished login, a failure for DefaultNegotiation, or account selection.
     */
    public void exchangeToken(
            String url, Map<String, String> pairs,
            final LoginCallback listener, final AccountSelectListener selectListener) {
        final LoginEvent event = newRequestBuilder();

        NetworkRequest.post().setUrl(url).addBodyParams(pairs)
                .executeAsync(LoginUser.class, new ResultCallback<LoginUser>() {
                    @Override
                    public void onResult(AlResult<LoginUser> result) {
                        Logger.debugFormat("****** 4.0 Login-Exchange token: %s", result);
                        Logger.errorFormat("====== 4.0 Login-Exchange token: %s", result.success());
                        if (!result.success()) {
                            reportFailure(listener, result, LOGIN);
                            return;
                        }

                        LoginUser user = result.data();

                        // Negotiation done.
                        if (result.code() == 100) {
                            // Code 100 gives the listener code 0 and the user's login info; unlike
                            // finishLogin, this path does not clear the stored login listener.
                            event.reportElapsed();
                            listener.onLoginFinished(0L, result.message(), LoginInfo2.from(user));
                            return;
                        }

                        // default negotiation selects nothing, so report failure
                        if (selectListener instanceof DefaultNegotiation) {
                            // For any other successful code the parsed user holds a phone and
                            // candidate accounts; DefaultNegotiation would pick none, so the login
                            // ends as a failure with that code and message.
                            reportFailure(listener, result, LOGIN);
                            return;
                        }

                        // let the caller choose among the candidate accounts
                        selectListener.onSelectAccount(user.phone, user.accounts);
                    }
                });
    }

    /**
     * Follows the same request and success path as exchangeToken but has no negotiation step:
     * every successful result whose code is not 100 is reported as a failure under MULTI_LOGIN.
     */
    public void exchangeMultiToken(
            String url, Map<String, String> params, final LoginCallback listener) {
        final LoginEvent event = newRequestBuilder();

        NetworkRequest.post().setUrl(url).addBodyParams(params)
                .executeAsync(LoginUser.class, new ResultCallback<LoginUser>() {
                    @Override
                    public void onResult(AlResult<LoginUser> result) {
                        Logger.debugFormat("****** 4.1 Login-Exchange token: %s", result);
                        Logger.errorFormat("====== 4.1 Login-Exchange token: %s", result.success());
                        if (!result.success()) {
                            reportFailure(listener, result, MULTI_LOGIN);
                            return;
                        }

                        LoginUser user = result.data();

                        // Negotiation done.
                        if (result.code() == 100) {
                            event.reportElapsed();
                            listener.onLoginFinished(0L, result.message(), LoginInfo2.from(user));
                            return;
                        }

                        reportFailure(listener, result, MULTI_LOGIN);
                    }
                });
    }
}

/*
 * Implements one-key login on top of the UniAccountHelper SDK. init2 and startLogin initialize the
 * SDK, and PreLoginHelper obtains the masked mobile number and access code. startLogin stores the
 * API URL once pre-login succeeds, builds a UiResultCallback and opens WoLoginActivity. That
 * activity reads loginParams and loginCallback back from this provider. On success the callback
 * keeps the returned string as accessToken and exchanges it through LoginExchanger, and
 * applyNegotiation can later exchange it again for a chosen account. Each result then triggers a
 * silent pre-login refresh and clears the callback.
 */
package cn.m4399.operate.account.onekey.wo;

import static cn.m4399.operate.support.ResourceUtils.getString3;
import static cn.m4399.operate.support.ResourceUtils.getStringId;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cn.m4399.operate.AccountSelectListener;
import cn.m4399.operate.ButtonConfig;
import cn.m4399.operate.EventListener;
import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.account.onekey.main.ClientConfig;
import cn.m4399.operate.account.onekey.main.LoginExchanger;
import cn.m4399.operate.account.onekey.main.LoginImpl;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.main.OneKeyLogin;
import cn.m4399.operate.account.onekey.main.ResultCodes;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.account.onekey.main.AppEnvUtils;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.OperateSdk;
import cn.m4399.operate.support.ResultCallback;

import com.unicom.xiaowo.account.shield.UniAccountHelper;

import java.util.HashMap;
import java.util.Map;

public class WoLoginProvider implements LoginImpl {
    /**
     * Timeout that PreLoginHelper passes to the SDK's pre-login call.
     */
    static final int LOGIN_TIMEOUT_MS = 10 * 1000;

    final PreLoginHelper preLoginHelper;
    final LoginExchanger providerClient;

    private boolean initialized;
    /**
     * Set by the private startLogin before the screen opens, read by WoLoginActivity, and set to
     * null after each result.
     */
    ResultCallback<String> loginCallback;
    ButtonConfig loginParams;
    /**
     * Set from a successful login result and reused by applyNegotiation for the account-bound
     * exchange.
     */
    String accessToken;
    /**
     * Set from the config only in startLogin, after pre-login succeeds.
     */
    String apiUrl;

    public WoLoginProvider() {
        this.preLoginHelper = new PreLoginHelper();
        this.providerClient = new LoginExchanger("wo", "5.2.2", "unicom");
    }

    @Override
    public String getType() {
        return "WoUnicom";
    }

    @Override
    public boolean isSupported() {
        // True once initSdk has run; it says nothing about whether pre-login succeeded.
        return initialized;
    }

    @Override
    public void init2(ClientConfig info, EventListener listener) {
        if (TextUtils.isEmpty(info.woKey())
                || TextUtils.isEmpty(info.woSecret())
                || TextUtils.isEmpty(info.woApi())) {
            listener.onEvent(180L,
                    getString3(getStringId("m4399_login_error_config_miss")));
        }

        initSdk(info);
        this.preLoginHelper.initPreLogin(info.woKey(), listener);
        // The app key is also given to the exchanger as its state.
        this.providerClient.setState(info.woKey());
    }

    private void initSdk(ClientConfig info) {
        getSdkHelper().init(OperateSdk.getAppContext(), info.woKey(), info.woSecret());
        initialized = true;
        Logger.errorFormat("====== 1.2 Init 3rd service: %s, %s ", getType(), isSupported());
    }

    @Override
    public void requestNegotiation(final EventListener listener) {
        // Before any SDK init, the listener gets CODE_NOT_INIT and no request is made.
        if (!isSupported()) {
            listener.onEvent(ResultCodes.CODE_NOT_INIT, getString3(getStringId("m4399_login_error_not_init")));
            return;
        }

        this.preLoginHelper.ensurePreLogin(new ResultCallback<PreLoginStatus>() {
            @Override
            public void onResult(AlResult<PreLoginStatus> result) {
                listener.onEvent(result.code(), result.message());
            }
        });
    }

    @Override
    public cn.m4399.operate.PreLoginStatus getLoginResult() {
        return this.preLoginHelper.getPreLoginInfo();
    }

    @Override
    public void startLogin(final Activity activity,
                           final ClientConfig config,
                           final ButtonConfig loginParams,
                           final LoginCallback callback,
                           final AccountSelectListener selectListener) {
        // Lets startLogin run without a prior init2; the SDK is initialized from this config, and
        // ensurePreLogin below then performs the pre-login.
        if (!initialized) {
            initSdk(config);
            Logger.errorFormat("====== 3.1 Login-Wo: 3rd service OK: %s", initialized);
        }

        this.preLoginHelper.ensurePreLogin(new ResultCallback<PreLoginStatus>() {
            @Override
            public void onResult(AlResult<PreLoginStatus> result) {
                if (result.success()) {
                    // apiUrl is stored before the screen opens, so the later token exchange can
                    // use it.
                    WoLoginProvider.this.apiUrl = config.woApi();
                    WoLoginProvider.this.startLogin(activity, loginParams, selectListener);
                } else {
                    OneKeyLogin.finishLogin(callback, result.code(), result.message());
                }
            }
        });
    }

    @Override
    public void applyNegotiation(String account) {
        LoginCallback callback = OneKeyLogin.getInstance().getLoginListener();
        // Uses the token from the last successful login, with a fresh map so only the keys built
        // by buildParams are sent.
        this.providerClient.exchangeMultiToken(apiUrl, buildParams(accessToken, account, new HashMap<String, String>()), callback);
    }

    private void startLogin(final Activity activity,
                            ButtonConfig loginParams,
                            final AccountSelectListener selectListener) {
        // A null config falls back to a default ButtonConfig, because the activity and the open
        // animation read it without a null check.
        this.loginParams = loginParams != null
                ? loginParams : new ButtonConfig();

        LoginCallback listener = OneKeyLogin.getInstance().getLoginListener();
        // Created before the activity starts, because WoLoginActivity fetches it in
        // initFromIntent.
        this.loginCallback = new UiResultCallback(
                this, activity, listener, selectListener);

        Logger.logChunked("====== 3.2 Login-Wo start activity...");
        MNC.showP3rdAndMNC(activity, getStringId("m4399_login_3rd_wo"));
        final Intent intent = new Intent(activity, WoLoginActivity.class);
        intent.putExtra(WoLoginActivity.KEY_DESENSITISED_PHONE_NO, this.preLoginHelper.getMobile());
        intent.putExtra(WoLoginActivity.KEY_DESENSITISED_ACCESS_CODE, this.preLoginHelper.getAccessCode());
        activity.startActivity(intent);
        activity.overridePendingTransition(this.loginParams.getOpenEnterAnimId(),
                this.loginParams.getOpenExitAnimId());
    }

    /**
     * Fills and returns the given map, overwriting any same-named keys already in it. sign is
     * computed from accessToken, clientId, packageName, service and username, so changing any of
     * those entries afterwards leaves sign computed from the old values.
     */
    public static Map<String, String> buildParams(String accessToken, String account, Map<String, String> params) {
        params.put("accessToken", accessToken);

        String appId = OneKeyLogin.getInstance().getAppId();
        params.put("clientId", appId);

        final String packageName = AppEnvUtils.getPackageName2();
        params.put("packageName", packageName);

        String phone = MNC.mnType();
        params.put("service", phone);

        params.put("username", account);
        params.put("sign", AppEnvUtils.sign(accessToken, appId, packageName, phone, account));
        return params;
    }

    static UniAccountHelper getSdkHelper() {
        return UniAccountHelper.getInstance();
    }

    ResultCallback<String> getLoginCallback() {
        return loginCallback;
    }

    ButtonConfig getLoginParams() {
        return loginParams;
    }

    static class UiResultCallback implements ResultCallback<String> {
        final WoLoginProvider provider;
        final Activity activity;
        final LoginCallback callback;
        final AccountSelectListener listener;

        UiResultCallback(WoLoginProvider provider,
                         Activity activity,
                         LoginCallback callback,
                         AccountSelectListener listener) {
            this.provider = provider;
            this.activity = activity;
            this.callback = callback;
            this.listener = listener;
        }

        @Override
        public void onResult(AlResult<String> result) {
            Logger.errorFormat("====== 3.3 Login-Wo callback: %s", result.success());
            Logger.debugFormat("****** 3.3 Login-Wo callback: %s", result);
            // Result handling, including the token exchange, runs on the activity's UI thread.
            activity.runOnUiThread(new LoginResultTask(this, result));
        }

        static class LoginResultTask implements Runnable {
            final UiResultCallback owner;
            final AlResult<String> result;

            LoginResultTask(UiResultCallback owner, AlResult<String> result) {
                this.owner = owner;
                this.result = result;
            }

            @Override
            public void run() {
                // On success, data() holds the string WoLoginActivity delivered with code 0, which
                // is the access code from its intent.
                if (this.result.success()) {
                    owner.provider.accessToken = result.data();
                    // The session's extra params are copied into a new map so the session is left
                    // unchanged; username is empty for this first exchange.
                    owner.provider.providerClient.exchangeToken(owner.provider.apiUrl,
                            buildParams(owner.provider.accessToken,
                                    "", new HashMap<>(owner.provider.loginParams.getExtraParams())),
                            this.owner.callback,
                            this.owner.listener);
                } else {
                    OneKeyLogin.finishLogin(this.owner.callback, result.code(), result.message());
                }

                // Refresh the pre-login state for the next login and drop the used callback.
                owner.provider.preLoginHelper.preLoginSilently();
                owner.provider.loginCallback = null;
            }
        }
    }
}

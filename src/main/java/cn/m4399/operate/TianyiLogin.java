/*
 * Implements LoginImpl for a carrier's one-key login. init2, or startLogin when no config was set,
 * stores the config, initialises the carrier SDK with the key and secret, and builds the
 * LoginExchanger. requestNegotiation pre-logs in and caches the status, and startLogin then opens
 * the auth page. The access code in that page's result is exchanged for the account at the
 * config's API. A cached valid status skips the pre-login and is cleared after every auth-page
 * result, while applyNegotiation reuses the last access code with the account the user picked.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import cn.com.chinatelecom.account.sdk.CtLogin;
import cn.com.chinatelecom.account.sdk.inter.ResultListener;
import cn.m4399.operate.account.onekey.main.ClientConfig;
import cn.m4399.operate.account.onekey.main.LoginExchanger;
import cn.m4399.operate.account.onekey.main.LoginImpl;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.main.OneKeyLogin;
import cn.m4399.operate.account.onekey.wo.WoLoginProvider;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.OperateSdk;
import cn.m4399.operate.support.ResourceUtils;

import java.util.HashMap;

/**
 * China Telecom one-key login (CtMobile, CtTelecom): the carrier SDK pre-logs in, shows its auth
 * page configured by AuthUiConfigurator and gives an access code, which is exchanged for the
 * account.
 */
public class TianyiLogin implements LoginImpl {
    /**
     * The login type given by the caller and returned by getType.
     */
    private final String type;
    /**
     * Replaced by each pre-login answer and reset after each auth-page result.
     */
    private CtPreLoginStatus preLoginStatus = new CtPreLoginStatus();
    private LoginExchanger exchanger;
    private ClientConfig config;
    /**
     * Access code of the last successful auth; applyNegotiation sends it again.
     */
    private String accessToken;

    public TianyiLogin(String type) {
        this.type = type;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public boolean isSupported() {
        // Only whether a config was stored counts here; its values are not checked.
        return config != null;
    }

    @Override
    public void init2(ClientConfig clientConfig, final EventListener listener) {
        // Missing config is only reported, as the Unicom login does.
        if (TextUtils.isEmpty(clientConfig.ctKey()) || TextUtils.isEmpty(clientConfig.ctSecret())
                || TextUtils.isEmpty(clientConfig.ctApi())) {
            listener.onEvent(180L, ResourceUtils.getString3(
                    ResourceUtils.getStringId("m4399_login_error_config_miss")));
        }
        config = clientConfig;
        CtLogin.getInstance().init(OperateSdk.getAppContext(), clientConfig.ctKey(), clientConfig.ctSecret());
        // The code names no version of this carrier SDK.
        exchanger = new LoginExchanger(SERVICE_TIANYI, "", MNC.current().name().toLowerCase());
        exchanger.setState(clientConfig.ctKey());
        // Pre-logs in at once, so a later startLogin can find a valid cached status.
        requestNegotiation(listener);
    }

    @Override
    public void requestNegotiation(final EventListener listener) {
        if (!isSupported()) {
            listener.onEvent(80103L, ResourceUtils.getString3(
                    ResourceUtils.getStringId("m4399_login_error_not_init")));
            return;
        }
        // A still-valid cached status answers 0 and "OK" at once, without asking the carrier
        // again.
        if (preLoginStatus.isValid()) {
            listener.onEvent(0L, "OK");
            return;
        }
        // Times the pre-login under the service and key; the time is reported only when the answer
        // is valid.
        final LoginEvent event = new LoginEvent().setFilter(SERVICE_TIANYI, config.ctKey())
                .setAction(LoginEvent.PRE_LOGIN).start();
        CtLogin.getInstance().preLogin(new ResultListener() {
            @Override
            public void onResult(String json) {
                Logger.debugFormat("****** 2.1.1 Tianyi preLogin: %s", json);
                preLoginStatus = CtPreLoginStatus.parse(json);
                if (preLoginStatus.isValid()) {
                    event.reportElapsed();
                }
                // The listener gets the parsed code and message whether or not the pre-login
                // worked; startLogin takes only 0 as success.
                listener.onEvent(preLoginStatus.code, preLoginStatus.getErrorMessage());
            }
        });
    }

    @Override
    public PreLoginStatus getLoginResult() {
        // A new status object on each call, built from the cached code and operator type with an
        // empty third value.
        return new PreLoginStatus(preLoginStatus.code, preLoginStatus.operatorType, "");
    }

    @Override
    public void startLogin(final Activity activity, ClientConfig clientConfig,
                           final ButtonConfig buttonConfig, final LoginCallback loginListener,
                           final AccountSelectListener listener) {
        // Lets startLogin run without init2 when a config comes with it; unlike init2 it neither
        // checks the values nor reports a missing one.
        if (!isSupported() && clientConfig != null) {
            config = clientConfig;
            CtLogin.getInstance().init(OperateSdk.getAppContext(), clientConfig.ctKey(), clientConfig.ctSecret());
            exchanger = new LoginExchanger(SERVICE_TIANYI, "", MNC.current().name().toLowerCase());
            exchanger.setState(clientConfig.ctKey());
        }
        // Pre-logs in first or reuses a valid status; any code other than 0 ends the login with
        // that code and message instead of opening the page.
        requestNegotiation(new EventListener() {
            @Override
            public void onEvent(long code, String message) {
                if (code == 0) {
                    openAuthPage(activity, buttonConfig, loginListener, listener);
                } else {
                    OneKeyLogin.finishLogin(loginListener, code, message);
                }
            }
        });
    }

    private void openAuthPage(Activity activity, ButtonConfig buttonConfig,
                              final LoginCallback loginListener, final AccountSelectListener listener) {
        // A null button config falls back to the defaults of a new ButtonConfig.
        final ButtonConfig ui = buttonConfig != null ? buttonConfig : new ButtonConfig();
        AuthUiConfigurator configurator = new AuthUiConfigurator(activity.getLayoutInflater());
        CtLogin.getInstance().openAuthPage(activity, configurator.buildPageConfig(ui),
                configurator.buildViewConfig(ui), new ResultListener() {
                    @Override
                    public void onResult(String json) {
                        CtLoginResult result = CtLoginResult.parse(json);
                        Logger.debugFormat("****** 3.3 Login-Tianyi callback: %s", result);
                        if (result.isSuccess()) {
                            accessToken = result.accessCode;
                            // Exchanges the access code at the config's API with an empty account,
                            // which applyNegotiation later fills in; the extra parameters go in as
                            // a copy of the config's map.
                            exchanger.exchangeToken(config.ctApi(),
                                    WoLoginProvider.buildParams(accessToken, "", new HashMap<>(ui.getExtraParams())),
                                    loginListener, listener);
                        } else {
                            OneKeyLogin.finishLogin(loginListener, result.getResultCode(), result.getMessage());
                        }
                        // The page is closed after either outcome.
                        CtLogin.getInstance().closeAuthPage();
                        // A used access code is not valid again.
                        preLoginStatus = new CtPreLoginStatus();
                    }
                });
    }

    @Override
    public void applyNegotiation(String account) {
        // Needs a login to have succeeded first, since exchanger, config and accessToken come from
        // it; the answer goes to the one-key login's current listener.
        exchanger.exchangeMultiToken(config.ctApi(), WoLoginProvider.buildParams(accessToken, account, new HashMap<String, String>()),
                OneKeyLogin.getInstance().getLoginListener());
    }
}

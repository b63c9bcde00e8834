/*
 * Drives one-key login through the carrier SDK. init2 stores the client config and builds the
 * token exchanger, and the pre-login checks that the number can be used. startLogin then opens the
 * SDK's auth page, styled from the ButtonConfig. The token from that page is kept in accessToken
 * and exchanged for the account; when a choice among accounts is needed, applyNegotiation reuses
 * the kept token with the chosen account. init2 must run before applyNegotiation, since the
 * exchanger and config come from it.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.account.onekey.cm.attr.CmAuthViewBuilder;
import cn.m4399.operate.account.onekey.main.ClientConfig;
import cn.m4399.operate.account.onekey.main.LoginExchanger;
import cn.m4399.operate.account.onekey.main.LoginImpl;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.main.OneKeyLogin;
import cn.m4399.operate.account.onekey.wo.WoLoginProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;

import com.cmic.gen.sdk.CmAuth;
import com.cmic.gen.sdk.ResultListener;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * China Mobile one-key login (CmMobile, CmUnicom, CmTelecom): the carrier SDK pre-logs in, shows
 * its auth page styled from the ButtonConfig and gives a token, which is exchanged for the
 * account. {@link #getInstance()} is the carrier SDK entry the pre-login calls.
 */
public class CmLoginImpl implements LoginImpl {
    private static final int LOGIN_REQUEST_CODE = 112;
    private static final CmLoginImpl SDK = new CmLoginImpl("");

    private final String type;
    private final CmccPreLogin preLogin = new CmccPreLogin();
    private LoginExchanger exchanger;
    private ClientConfig config;
    private String accessToken;

    public CmLoginImpl(String type) {
        this.type = type;
    }

    static CmLoginImpl getInstance() {
        return SDK;
    }

    /**
     * Forwards the carrier SDK's pre-login code and JSON unchanged to the callback; requestCode
     * tags the call for the SDK.
     */
    void preLogin(String appId, String appKey, final JsonCallback2 callback, int requestCode) {
        CmAuth.getInstance().preLogin(appId, appKey, new ResultListener() {
            @Override
            public void onResult(int code, JSONObject json) {
                callback.onResult(code, json);
            }
        }, requestCode);
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public boolean isSupported() {
        // True once init2 has stored a config, even one whose id, key or api was empty.
        return config != null;
    }

    @Override
    public void init2(ClientConfig clientConfig, EventListener listener) {
        // Missing config is only reported, as the Unicom login does.
        if (TextUtils.isEmpty(clientConfig.cmId()) || TextUtils.isEmpty(clientConfig.cmKey())
                || TextUtils.isEmpty(clientConfig.cmApi())) {
            // Code 180 reports the missing id, key or api, but init goes on and the config is
            // still stored.
            listener.onEvent(180L, ResourceUtils.getString3(
                    ResourceUtils.getStringId("m4399_login_error_config_miss")));
        }
        config = clientConfig;
        // The exchanger is tagged with MNC.current()'s name in lower case, and its state is the
        // config's id.
        exchanger = new LoginExchanger(SERVICE_CMCC, "5.9.3", MNC.current().name().toLowerCase());
        exchanger.setState(clientConfig.cmId());
        preLogin.init(clientConfig, listener);
    }

    @Override
    public void requestNegotiation(final EventListener listener) {
        if (!isSupported()) {
            // Before init2 has run, the listener gets 80103 and no pre-login is made.
            listener.onEvent(80103L, ResourceUtils.getString3(
                    ResourceUtils.getStringId("m4399_login_error_not_init")));
            return;
        }
        preLogin.requestPreLogin(new ResultCallback<PreLoginResult>() {
            @Override
            public void onResult(AlResult<PreLoginResult> result) {
                listener.onEvent(result.code(), result.message());
            }
        });
    }

    @Override
    public PreLoginStatus getLoginResult() {
        return preLogin.getLoginParams();
    }

    @Override
    public void startLogin(final Activity activity, final ClientConfig clientConfig,
                           final ButtonConfig buttonConfig, final LoginCallback loginListener,
                           final AccountSelectListener listener) {
        // Initializes lazily with a listener that drops events, so a missing config is not
        // reported on this path.
        if (!isSupported()) {
            init2(clientConfig, new EventListener() {
                @Override
                public void onEvent(long code, String message) {
                }
            });
        }
        preLogin.requestPreLogin(new ResultCallback<PreLoginResult>() {
            @Override
            public void onResult(AlResult<PreLoginResult> result) {
                if (result.success()) {
                    openAuthPage(activity, buttonConfig, loginListener, listener);
                } else {
                    // A failed pre-login ends the login with its code and message, and no auth
                    // page is shown.
                    OneKeyLogin.finishLogin(loginListener, result.code(), result.message());
                }
            }
        });
    }

    private void openAuthPage(Activity activity, ButtonConfig buttonConfig,
                              final LoginCallback loginListener, final AccountSelectListener listener) {
        // A null ButtonConfig is replaced by a default one, so the layout and extra params can
        // still be built.
        final ButtonConfig ui = buttonConfig != null ? buttonConfig : new ButtonConfig();
        CmAuthViewBuilder builder = new CmAuthViewBuilder();
        builder.buildLayout(ui);
        CmAuth.getInstance().login(activity, config.cmId(), config.cmKey(),
                builder.inflateExtendView(activity, ui), new ResultListener() {
                    @Override
                    public void onResult(int requestCode, JSONObject json) {
                        Logger.debugFormat("****** 3.3 Login-Cm callback: %s", json);
                        // A missing resultCode reads as -1, which ends the login as a failure with
                        // resultMsg.
                        int code = json.optInt("resultCode", -1);
                        if (code == 0) {
                            // The token is kept so that applyNegotiation can exchange it again for
                            // a chosen account; this first exchange sends an empty account and a
                            // copy of the extra params.
                            accessToken = json.optString("token");
                            exchanger.exchangeToken(config.cmApi(),
                                    WoLoginProvider.buildParams(accessToken, "", new HashMap<>(ui.getExtraParams())),
                                    loginListener, listener);
                        } else {
                            OneKeyLogin.finishLogin(loginListener, code, json.optString("resultMsg"));
                        }
                        // Whatever the result, the auth page is closed and the pre-login token is
                        // reset once it has been used or refused.
                        CmAuth.getInstance().closeAuthPage();
                        preLogin.resetToken();
                    }
                }, LOGIN_REQUEST_CODE);
    }

    @Override
    public void applyNegotiation(String account) {
        // Reuses the token from the last auth callback with the account the user picked and
        // reports to the one-key login's listener; exchanger and config are set only by init2, so
        // it must have run.
        exchanger.exchangeMultiToken(config.cmApi(), WoLoginProvider.buildParams(accessToken, account, new HashMap<String, String>()),
                OneKeyLogin.getInstance().getLoginListener());
    }
}

/*
 * Drives the quick (one-key) login flow and turns its outcomes into calls on LoginManager.
 * checkFuncSwitch asks the server whether the feature is on and only then runs initQuickLogin,
 * which initializes OneKeyLogin and fetches its config to learn whether quick login can be used.
 * startQuickLogin opens the authorization page configured by buildAuthPage. A successful login
 * yields a refresh token that requestOauth exchanges for an OauthModel, and this may loop through
 * a verification dialog and refreshWithCaptcha until no further verification is asked for.
 * Failures along that path, and a finished exchange, are handed to LoginManager.handleOauthResult.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import cn.m4399.operate.ButtonConfig;
import cn.m4399.operate.ClientInfo;
import cn.m4399.operate.ConfigBuilder;
import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.EventListener;
import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.LoginInfo2;
import cn.m4399.operate.AccountInfo;
import cn.m4399.operate.AccountSelectListener;
import cn.m4399.operate.PrivacyProtocol;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.ExchangeResponse;
import cn.m4399.operate.account.onekey.main.OneKeyLogin;
import cn.m4399.operate.account.onekey.main.QuickLoginLabels;
import cn.m4399.operate.account.verify.VerifyDialogLauncher;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.OperateSdk;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 快速登录流程相关功能的细节。
 */
class QuickLoginManager {
    /**
     * Also used by refreshWithCaptcha to resend the refresh token together with a solved captcha.
     */
    public static final String REFRESH_URL = "https://m.examplesdkapi.example/openapiv2/oauth-getinfobyrefresh.html";
    /**
     * Queried by checkFuncSwitch for the feature switch.
     */
    private static final String LABEL_INDEX_URL = "https://m.examplesdkapi.example/openapiv2/label-index.html";

    // 初始化组件
    final void initQuickLogin(final ResultCallback<Void> callback) {
        // The two steps are chained: fetchConfig runs inside the init listener whatever event init
        // reports, and the caller hears back only once, with fetchConfig's event as the code.
        // Event 0 gives code 0 and success true; any other event gives that code and false.
        OneKeyLogin.getInstance().init(new ConfigBuilder().setDebug(false)
                        .setContext(OperateSdk.getAppContext()),
                new ClientInfo().setAppId(OperateSession.getInstance().getConfig().basic.clientId),
                new EventListener() {
                    @Override
                    public void onEvent(long event, String message) {
                        Logger.debugFormat("QuickLogin init: %s, %s", new Object[]{event, message});
                        OneKeyLogin.getInstance().fetchConfig(new EventListener() {
                            @Override
                            public void onEvent(long event, String message) {
                                Logger.debug("QuickLogin canSupport?:" + event);
                                int code = (int) event;
                                boolean canSupport = event == 0;
                                callback.onResult(new AlResult<Void>(code, canSupport, message));
                            }
                        });
                    }
                });
    }

    // Quick login dialog related configuration
    private ButtonConfig buildAuthPage(View.OnClickListener leftCallback,
                                       View.OnClickListener rightCallback) {
        // Builds the agreement text for the authorization page: the basic privacy sentence, then,
        // when privacy entries exist, a joining word and one 《…》 placeholder per entry. It also
        // adds the two extra action buttons.
        QuickLoginLabels labels = OneKeyLogin.getInstance().getQuickLoginLabels();
        JSONArray privacies = labels.getPrivacies();
        int size = privacies.length();
        StringBuilder builder = new StringBuilder(ResourceUtils.getString3(
                ResourceUtils.getStringId("m4399_login_account_privacy_basic")));
        PrivacyProtocol.PrivacyItem[] items;
        // Slot 0 is the plain item for the basic sentence, and slots 1 to size hold one clickable
        // segment per privacy entry.
        items = new PrivacyProtocol.PrivacyItem[size + 1];
        items[0] = new PrivacyProtocol.PlainPrivacyItem(ResourceUtils.getColorId("m4399_ope_color_666666"));
        if (size > 0) {
            builder.append(ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_quick_auth_and")));
        }
        // j always equals i + 1, so the placeholder index i + 2 is items[j] counted from one. For
        // example, two entries append 《%2$s》、《%3$s》 for items[1] and items[2]. A null entry is
        // skipped, but the loop update still advances both counters.
        for (int i = 0, j = 1; i < size; j++, i++) {
            JSONObject p = privacies.optJSONObject(i);
            if (p == null) {
                continue;
            }
            if (i == 0) {
                builder.append("《%").append(i + 2).append("$s》");
            } else {
                builder.append("、《%").append(i + 2).append("$s》");
            }
            items[j] = new PrivacyProtocol.ClickableSegment(p.optString("name"),
                    ResourceUtils.getColor2(ResourceUtils.getColorId("m4399_ope_color_666666")),
                    p.optString("url"));
        }
        // The agreement checkbox starts in the state the labels report, and the left and right
        // views of the page receive the caller's listeners.
        return new ButtonConfig()
                .setProtocolChecked(labels.isAgreementChecked())
                .setLinkPrivacy(new PrivacyProtocol(builder.toString(), items))
                .setLinks(new ButtonConfig.ActionItem[]{
                        new ButtonConfig.ActionItem(ResourceUtils.getIdByName("m4399_ope_extra_login_left"),
                                leftCallback),
                        new ButtonConfig.ActionItem(ResourceUtils.getIdByName("m4399_ope_extra_login_right"),
                                rightCallback)});
    }

    /**
     * Exchanges the refresh token and device from the one-key login for an OauthModel. A failure
     * is reported before it is passed on.
     */
    private void requestOauth(final Activity activity,
                              final String refreshToken,
                              final String device) {
        OperateSession.getInstance().refreshOauth(refreshToken, device,
                new ResultCallback<OauthModel>() {
                    @Override
                    public void onResult(AlResult<OauthModel> result) {
                        if (result.success()) {
                            handleOauthResult(activity, result, refreshToken, device);
                        } else {
                            reportLoginError(activity, result);
                        }
                    }
                });
    }

    private void handleOauthResult(final Activity activity,
                                   final AlResult<OauthModel> result,
                                   final String refreshToken, final String device) {
        // When the server asks for no verification, the result goes straight to LoginManager.
        // Otherwise a verification dialog is shown and its answer is sent back through
        // refreshWithCaptcha.
        final OauthModel model = result.data();
        if (!model.needVerify()) {
            getLoginManager().handleOauthResult(result);
            return;
        }
        new VerifyDialogLauncher().show(activity, model.verifyModel,
                device, new ResultCallback<ChainedMap<String, String>>() {
                    @Override
                    public void onResult(AlResult<ChainedMap<String, String>> result) {
                        if (result.success()) {
                            // A solved captcha resends the same refresh token and device together
                            // with the captcha data.
                            refreshWithCaptcha(activity, refreshToken, device, result.data());
                            return;
                        }
                        // If verification does not succeed, quick login is turned off before the
                        // failure, rebuilt as an OauthModel result, is passed on.
                        getLoginManager().disableQuickLogin();
                        getLoginManager().handleOauthResult(new AlResult<>(result));
                    }
                });
    }

    private void refreshWithCaptcha(final Activity activity,
                                    final String refreshToken,
                                    final String device,
                                    ChainedMap<String, String> value) {
        // The captcha answer is sent as JSON from jsonfy, and the device string is mapped through
        // getDeviceValue before sending.
        Map<String, String> params = new ChainedMap<String, String>()
                .chain("captcha", value.jsonfy())
                .chain("refresh_token", refreshToken)
                .chain("device", OperateSession.getInstance().getDeviceValue(device));
        NetworkRequest.post().setUrl(REFRESH_URL)
                .addBodyParams(params).executeAsync(OauthModel.class,
                new ResultCallback<OauthModel>() {
                    @Override
                    public void onResult(AlResult<OauthModel> result) {
                        if (result.success()) {
                            // Feeds back into handleOauthResult, so the verify-and-refresh cycle
                            // repeats for as long as the response still needs verification.
                            handleOauthResult(activity, result, refreshToken, device);
                        } else {
                            reportLoginError(activity, result);
                        }
                    }
                });
    }

    /**
     * Returned by checkFuncSwitch when the server answered with code 200 but the switch is not on.
     */
    private static final int CODE_NO_SWITCH = 188;
    /**
     * One-key login result code that also turns quick login off in LoginManager before the failure
     * is reported.
     */
    private static final int CODE_ABORT = 102;

    // 查询快速登录开关，开启时才初始化组件
    void checkFuncSwitch(final ResultCallback<Void> callback) {
        // Sends the user's state, the device info and the key that names the switch to look up.
        Map<String, String> params = new HashMap<>();
        params.put("state", OperateSession.getInstance().getUserModel().state);
        params.put("device", OperateSession.getInstance().getDeviceInfo());
        params.put("key", "sdk_third_login_swith");

        NetworkRequest.post().setUrl(LABEL_INDEX_URL).addBodyParams(params)
                .executeAsync(ExchangeResponse.class,
                        new ResultCallback<ExchangeResponse>() {
                            @Override
                            public void onResult(AlResult<ExchangeResponse> result) {
                                // Quick login is enabled only when the request succeeded and the
                                // returned data has func_switch equal to 1. Otherwise a code of
                                // 200, e.g. a 200 response whose func_switch is 0, yields
                                // CODE_NO_SWITCH with the server message, and any other code
                                // yields AlResult.BAD.
                                boolean quickLoginEnabled = result.success()
                                        && result.data().getData().optInt("func_switch") == 1;
                                if (quickLoginEnabled) {
                                    initQuickLogin(callback);
                                } else if (result.code() == 200) {
                                    callback.onResult(new AlResult<Void>(
                                            CODE_NO_SWITCH, false, result.message()));
                                } else {
                                    callback.onResult(AlResult.BAD);
                                }
                            }
                        });
    }

    /**
     * Fetches the account labels first and initializes the one-key component only after that. A
     * failed label fetch is passed on as it is, and initialization is skipped.
     */
    void fetchOnekeyAccounts(final ResultCallback<QuickLoginLabels.LabelEntry> callback) {
        OneKeyLogin.getInstance().getQuickLoginLabels()
                .fetchLabels(new ResultCallback<QuickLoginLabels.LabelEntry>() {
                    @Override
                    public void onResult(final AlResult<QuickLoginLabels.LabelEntry> result) {
                        if (!result.success()) {
                            callback.onResult(result);
                            return;
                        }
                        initQuickLogin(new ResultCallback<Void>() {
                            @Override
                            public void onResult(AlResult<Void> result2) {
                                // Builds one result from the initialization outcome and the label
                                // entry fetched earlier, so the caller receives both together.
                                callback.onResult(new AlResult<>(result2, result.data()));
                            }
                        });
                    }
                });
    }

    // 拉起快速登录授权页
    void startQuickLogin(final Activity activity,
                         View.OnClickListener leftCallback,
                         View.OnClickListener rightCallback) {
        // The third argument configures the authorization page. Login results arrive in the
        // LoginCallback, and an account choice, when one is offered, arrives in the
        // AccountSelectListener.
        OneKeyLogin.getInstance().login(activity, new LoginCallback() {
                    @Override
                    public void onLoginFinished(long code, String message, LoginInfo2 loginInfo) {
                        // Code 0 marks success: the login type is saved as "quick" and the refresh
                        // token is exchanged for an OauthModel.
                        if (code == 0) {
                            Preferences.putString4("key_login_type", "quick");
                            requestOauth(activity, loginInfo.getRefreshToken(), loginInfo.getDevice());
                            return;
                        }
                        if (code == CODE_ABORT) {
                            getLoginManager().disableQuickLogin();
                        }
                        // Every other code becomes a failure for LoginManager: 80200 maps to 1,
                        // and any other code, CODE_ABORT included, maps to 22.
                        int errorCode = code == 80200 ? 1 : 22;
                        getLoginManager().handleOauthResult(
                                new AlResult<OauthModel>(errorCode, false, message));
                    }
                },
                new AccountSelectListener() {
                    @Override
                    public void onSelectAccount(final String title, final List<AccountInfo> accounts) {
                        // When several accounts are offered, the picker dialog is shown. Its close
                        // icon calls cancel, which runs this listener and reports a failure with
                        // code 18.
                        QuickAuthDialog dialog = new QuickAuthDialog(activity, title, accounts);
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                getLoginManager().handleOauthResult(new AlResult<OauthModel>(
                                        18, false,
                                        ResourceUtils.getStringId("m4399_ope_account_login_user_cancelled")));
                            }
                        });
                        dialog.show();
                    }
                }, buildAuthPage(leftCallback, rightCallback));
    }

    /**
     * Sends an error report tagged with the refresh-token action, the status code and the message,
     * then still forwards the same result so the login flow reaches LoginManager.
     */
    private void reportLoginError(Activity activity, AlResult<OauthModel> result) {
        new ErrorReporter().setAction("login.auth.refresh_token")
                .setEntryActivity(activity)
                .setStatusCode(result.code()).setErrorResponse(result.message()).report();
        getLoginManager().handleOauthResult(result);
    }

    /**
     * Every LoginManager call in this class goes through this singleton accessor.
     */
    final LoginManager getLoginManager() {
        return LoginManager.getInstance();
    }
}

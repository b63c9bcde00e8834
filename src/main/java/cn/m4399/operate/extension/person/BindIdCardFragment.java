/*
 * Opens a web page for binding an identity card, but only after an OAuth check passes, and
 * refreshes the user once the page reports that verification is complete. launch() writes the
 * callback, layout id, nav mode and theme into static fields and then checks OAuth; if the check
 * passes, BaseCornerFragment.start creates this fragment, which reads those fields. The page talks
 * back through send() on the "AppBridge" interface, which only sets needRefresh or closes the
 * screen. When the fragment is destroyed, syncUserInfo refreshes the user, requests an anti-cheat
 * heartbeat and fires the stored callback one time. Because the state is static, a second launch
 * before the first screen closes replaces the first caller's callback.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.account.LoginResults;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.extension.index.BaseCornerFragment;
import cn.m4399.operate.extension.index.HtmlDialogHelper;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.NavigationBar;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.PopConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bind id card and pass authentication.
 */
public class BindIdCardFragment extends BaseCornerFragment {
    /**
     * Written by launch() and read only in syncUserInfo, where it is called once and then set to
     * null, so a later refresh does not report success a second time.
     */
    private static ResultCallback<Void> resultCallback;
    /**
     * -1 until launch() sets it; passed to setScreenOrientation() when the view is created.
     */
    private static int layoutId = -1;
    /**
     * 0 when launch() was given an action, which makes setupNavTools add a close tool; 1 when the
     * action is null. The value is also passed to BaseCornerFragment.start.
     */
    private static int navMode;
    /**
     * Read again in onViewCreated, where it is compared with the translucent style id to decide
     * whether the screen orientation may be set.
     */
    private static int themeId;

    /**
     * Set by send() from the page and checked in onDestroy, so the user refresh runs once, when
     * the screen goes away, rather than on every page event.
     */
    private boolean needRefresh;

    public static void launch(final Activity host, boolean full, int layoutId, final String action, final String param,
                              final ResultCallback<Void> callback) {
        BaseCornerFragment.fullScreen = full;
        resultCallback = callback;
        BindIdCardFragment.layoutId = layoutId;

        // full=true picks the platform's no-title fullscreen theme; otherwise the translucent
        // style is looked up by its resource name.
        themeId = full ?
                android.R.style.Theme_Black_NoTitleBar_Fullscreen : ResourceUtils.getStyleId("m4399.Operate.Theme.Activity.Translucent");
        // The tool bar is only set up when an action is given
        navMode = (action == null) ? 1 : 0;
        // The dialog is dismissed as soon as the OAuth check answers, whether it succeeds or
        // fails.
        final ProgressDialog progressDialog = new ProgressDialog(host, ResourceUtils.getStringId("m4399_ope_loading"));
        OauthLogin.checkOauth(new ResultCallback<OauthModel>() {
            @Override
            public void onResult(AlResult<OauthModel> result) {
                progressDialog.dismiss();
                OauthModel oauthModel = result.data();
                // The screen opens if the model is present and is either user-valid or needs
                // verification. A null model, or one that is neither, passes the result's code and
                // message to handleRestrictedCode instead.
                if ((oauthModel != null && oauthModel.userValid()) || (oauthModel != null && oauthModel.needVerify())) {
                    BaseCornerFragment.start(host, BindIdCardFragment.class, navMode, themeId, action, param);
                } else {
                    AccountApi.handleRestrictedCode(OperateSession.getInstance().getActivity(),
                            result.code(), result.message());
                }
            }
        });
    }

    private void setupNavTools() {
        // The tool bar is only added in nav mode 0; its single text tool closes the screen the
        // same way the base close action does.
        if (navMode == 0) {
            new NavigationBar(findView(ResourceUtils.getIdByName("m4399_ope_id_ll_container")))
                    .setToolListener(ResourceUtils.getLayoutId("m4399_ope_extension_nav_tools_single_text"),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onClose();
                                }
                            });
        }
    }

    /**
     * Refreshes the session's user; on success, asks for a heartbeat with the new user data and
     * reports success to the launch caller. It uses only session and static state, so it still
     * works after this fragment instance is gone.
     */
    private void syncUserInfo() {
        OperateSession.getInstance().refreshUser(new ResultCallback<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> result) {
                if (result.success()) {
                    OperateSession.getInstance().getAntiCheat().requestHeartbeat(result.data(), false, true, new ResultCallback<PopConfig>() {
                        @Override
                        public void onResult(AlResult<PopConfig> result) {
                            // A failed login shows its message. Otherwise any login or pending
                            // state is cleared first, then anti-cheat restarts.
                            if (LoginResults.isLoginFailed(result)) {
                                ActivityUtils.showToast(result.message());
                            } else {
                                if (LoginResults.isLoginOrPending(result)) {
                                    LoginResults.clearLoginState();
                                }
                                OperateSession.getInstance().getAntiCheat().restart(false);
                            }
                        }
                    });
                    // The caller is told about success as soon as the heartbeat request is sent,
                    // without waiting for its result.
                    if (resultCallback != null) {
                        resultCallback.onResult(AlResult.OK);
                        resultCallback = null;
                    }
                } else {
                    // If the refresh fails, the callback is not called and stays stored.
                    ActivityUtils.showToast(result.message());
                }
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The bridge is registered before the base class's onViewCreated runs.
        webView.addJsInterface(this, "AppBridge");

        // Only true for the translucent theme on API 26 exactly. There, a translucent activity
        // that asks for a fixed orientation can throw, so the orientation is left as it is.
        boolean transSystem = (themeId == ResourceUtils.getStyleId("m4399.Operate.Theme.Activity.Translucent"))
                && (Build.VERSION.SDK_INT == Build.VERSION_CODES.O);
        if (!transSystem) {
            setScreenOrientation(layoutId);
        }

        super.onViewCreated(view, savedInstanceState);

        // Setup the navigator.
        setupNavTools();
    }

    @Keep
    @JavascriptInterface
    public void send(String data) {
        try {
            JSONObject obj = new JSONObject(data);
            JSONObject params = obj.optJSONObject("params");
            final String dataName = obj.optString("name", "");
            // The three named events only mark that a refresh is needed and keep the page open.
            // Any other message whose params carry ok "1" also closes the screen; for example
            // {"name":"x","params":{"ok":"1"}} sets needRefresh and then finishes. Bad JSON is
            // only printed, and no state changes.
            if ("sec:abroad/realname/success".equals(dataName)
                    || "sec:guardian/updated".equals(dataName)
                    || "sec:realname/updated".equals(dataName)) {
                // 海外地区用户成功通过认证
                // 监护人认证完成，再次刷新用户信息
                // 身份证认证完成，再次刷新用户信息
                needRefresh = true;
            } else if (params != null && "1".equals(params.optString("ok"))) {
                // 认证成功，直接关闭界面并再次刷新用户信息
                needRefresh = true;
                finishActivity();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onClose() {
        // The close broadcast needs an attached activity; the finish still happens when there is
        // none.
        if (getActivity() != null) {
            HtmlDialogHelper.sendCloseHtmlBroadcast(getActivity());
        }
        finishActivity();
    }

    @Override
    public void onDestroy() {
        // Ensure that the data is refreshed.
        if (needRefresh) {
            // Runs before super.onDestroy. The refresh finishes asynchronously, after this
            // instance is gone.
            syncUserInfo();
        }
        super.onDestroy();
    }
}

/*
 * Opens an identity-card binding page as an HtmlFragment hosted in OperateActivity with the
 * vice-dialog theme, checks OAuth, and refreshes the user after the page reports completion.
 * launch() stores the caller's callback in a static field and builds the fragment with the action
 * as title and the param as URL. onViewCreated turns off the transition, runs the OAuth check,
 * registers "AppBridge", registers a close receiver, and lays the window out as full screen when
 * the config is not portrait or as a dialog when it is. send() from the page sets needRefresh.
 * onDestroy then refreshes the user, sends an anti-cheat heartbeat, fires the callback once, and
 * unregisters the receiver. A second launch before the first page closes replaces the stored
 * callback.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PopConfig;
import cn.m4399.operate.account.LoginResults;
import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.CornerLinearLayout;
import cn.m4399.operate.extension.index.DialogWindowHelper;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.component.progress.ProgressAnimator;

import org.json.JSONException;
import org.json.JSONObject;

public class NewBindIdCardFragment extends HtmlFragment {
    /**
     * Static so that launch() and the fragment instance, which the builder creates later, share
     * it. It is called at most once and then cleared.
     */
    private static ResultCallback<Void> bindCallback;
    private boolean needRefresh;
    /**
     * Registered in onViewCreated and released in onDestroy; the two calls must stay paired so the
     * receiver does not outlive the fragment.
     */
    private BroadcastReceiver receiver;

    public static void launch(Activity host, final String action, String param,
                         final ResultCallback<Void> callback) {
        NewBindIdCardFragment.bindCallback = callback;
        // Mode 0 and the vice-dialog style are passed straight to the builder; the page URL is
        // exactly the param given.
        HtmlFragment.newBuilder()
                    .fragment(NewBindIdCardFragment.class)
                    .title(action)
                    .mode(0)
                    .url(param)
                    .start(host, ResourceUtils.getStyleId("m4399.Operate.ViceDialog.Theme"),
                            OperateActivity.class);
    }

    /**
     * Uses only session and static state, so it can run after onDestroy without this instance. A
     * failed refresh only shows a toast and leaves the callback stored.
     */
    private void refreshUserInfo() {
        OperateSession.getInstance().refreshUser(new ResultCallback<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> result) {
                if (result.success()) {
                    OperateSession.getInstance().getAntiCheat().requestHeartbeat(result.data(), false, true,
                            new ResultCallback<PopConfig>() {
                                @Override
                                public void onResult(AlResult<PopConfig> result) {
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
                    // Success is reported as soon as the heartbeat is requested, without waiting
                    // for the heartbeat's answer.
                    if (NewBindIdCardFragment.bindCallback != null) {
                        NewBindIdCardFragment.bindCallback.onResult(AlResult.OK);
                        NewBindIdCardFragment.bindCallback = null;
                    }
                } else {
                    ActivityUtils.showToast(result.message());
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        // The same layout as the vice dialog, so the close-button and container ids used in
        // onViewCreated come from this layout.
        return ResourceUtils.getLayoutId("m4399_ope_uc_vice_dialog");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Disable the animator.
        if (getActivity() != null) {
            getActivity().overridePendingTransition(0, 0);
        }

        // A missing or invalid user finishes the activity. Codes 606 to 609 then go to
        // handleRestrictedCode, and any other code shows its message.
        OauthLogin.checkOauth(new ResultCallback<OauthModel>() {
            @Override
            public void onResult(AlResult<OauthModel> result) {
                OauthModel oauthModel = result.data();
                if (oauthModel == null || !oauthModel.userValid()) {
                    finishActivity();
                    if (result.code() == 606 || result.code() == 607 ||
                            result.code() == 608 || result.code() == 609) {
                        AccountApi.handleRestrictedCode(
                                OperateSession.getInstance().getActivity(),
                                result.code(), result.message());
                    } else {
                        ActivityUtils.showToast(result.message());
                    }
                }
            }
        });

        // The bridge is registered before the base class's onViewCreated runs.
        webView.addJsInterface(this, "AppBridge");
        super.onViewCreated(view, savedInstanceState);

        // Registered with the "vice" tag, so the close broadcasts sent by the other dialogs can
        // finish this page too.
        receiver = DialogWindowHelper.registerCloseReceiver(getActivity(),
                null, "vice");

        // When the config is not portrait, both close buttons are hidden and both corner
        // containers are switched to full screen; in portrait the shared helper lays the activity
        // out as a dialog.
        if (!OperateCenter.getInstance().getConfig().isPortrait()) {
            View mRealBtnClose = findView(
                    ResourceUtils.getIdByName("m4399_ope_id_iv_close"));
            mRealBtnClose.setVisibility(View.GONE);

            View mPlaceholderBtnClose = findView(
                    ResourceUtils.getIdByName("m4399_ope_id_iv_placeholder_close"));
            mPlaceholderBtnClose.setVisibility(View.GONE);

            CornerLinearLayout mCornerDialogContainer =
                    (CornerLinearLayout) findView(
                            ResourceUtils.getIdByName("m4399_ope_id_cl_placeholder_container"));
            mCornerDialogContainer.setFullScreen(true);
            CornerLinearLayout mBaseDialogContainer = (CornerLinearLayout) findView(
                    ResourceUtils.getIdByName("m4399_ope_id_cl_container"));
            mBaseDialogContainer.setFullScreen(true);

            // Fullscreen.
            if (getActivity() != null) {
                WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
            }
        } else {
            DialogWindowHelper.layoutActivityViews(getActivity());
        }

        // Applied in both orientations, after the branch above has chosen the layout.
        DialogWindowHelper.enablePortraitCutout(getActivity().getWindow());

        // Starts the loading spinner in the layout, tinted with the c6c6c6 color resource.
        ProgressAnimator.start((ImageView) findView(ResourceUtils.getIdByName("m4399_id_iv_cpb")),
                ResourceUtils.getColor2(
                        ResourceUtils.getColorId("m4399_ope_color_c6c6c6")),
                1);
    }

    @Override
    protected void initViews() {
        super.initViews();

        setPageLoadCallback(new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (getActivity() != null) {
                    // The mask equals the flags, so after each page load both layout flags are
                    // switched on and all other window flags are left unchanged.
                    getActivity().getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                    | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                    | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
                }
            }
        });
    }

    @Keep
    @JavascriptInterface
    public void send(String data) {
        try {
            JSONObject obj = new JSONObject(data);
            JSONObject params = obj.optJSONObject("params");
            // Handles messages the same way as BindIdCardFragment.send. The three named events
            // only set needRefresh; any other message with params.ok equal to "1" also finishes
            // the activity. Invalid JSON changes nothing.
            final String dataName = obj.optString("name", "");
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
    public void onDestroy() {
        // The refresh runs before super.onDestroy and completes asynchronously. The receiver is
        // unregistered after super.onDestroy.
        if (needRefresh) {
            refreshUserInfo();
        }
        super.onDestroy();

        // Unregister the close receiver.
        DialogWindowHelper.unregisterCloseReceiver(getActivity(), receiver);
    }

    @Override
    public void onExit() {
        super.onExit();
        // Disable the animator.
        if (getActivity() != null) {
            // Turned off again on exit, so the page also closes without an animation, just as it
            // opened without one.
            getActivity().overridePendingTransition(0, 0);
        }
    }
}

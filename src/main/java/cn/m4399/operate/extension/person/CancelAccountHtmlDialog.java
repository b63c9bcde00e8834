/*
 * An account-cancellation web dialog that checks OAuth on load and gives the page three native
 * calls through "AppBridge": finish, logout and getLoginType. If the OAuth check fails, the dialog
 * closes and shows either the restricted-code handling or a toast, the same as the other person
 * dialogs. finish either closes this dialog alone or sends broadcasts that close the whole dialog
 * stack. logout does its work on the UI thread.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.app.Dialog;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.Preferences;
import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.extension.index.DialogWindowHelper;
import cn.m4399.operate.extension.index.HtmlDialogHelper;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class CancelAccountHtmlDialog extends ViceDialog {

    CancelAccountHtmlDialog(@NonNull Activity activity, Dialog index, String userId,
            boolean inFullScr) {
        super(activity, index, userId, inFullScr);
    }

    @Override
    protected void loadContent() {
        super.loadContent();

        OauthLogin.checkOauth(new ResultCallback<OauthModel>() {
            @Override
            public void onResult(AlResult<OauthModel> result) {
                OauthModel oauthModel = result.data();
                // Codes 606 to 609 go to handleRestrictedCode, and any other failure shows its
                // message. Either way, the dialog is dismissed first.
                if (oauthModel == null || !oauthModel.userValid()) {
                    dismiss();
                    if (result.code() == 606 || result.code() == 607
                            || result.code() == 608 || result.code() == 609) {
                        AccountApi.handleRestrictedCode(
                                OperateSession.getInstance().getActivity(),
                                result.code(), result.message());
                    } else {
                        ActivityUtils.showToast(result.message());
                    }
                }
            }
        });

        webView.addJsInterface(this, "AppBridge");
    }

    @Keep
    @JavascriptInterface
    public void finish(boolean needMainPage) {
        // true closes every dialog through broadcasts sent from the session activity; false closes
        // only this dialog.
        if (needMainPage) {
            DialogWindowHelper.sendCloseBroadcasts(OperateSession.getInstance().getActivity());
        } else {
            dismiss();
        }
    }

    @Keep
    @JavascriptInterface
    public void logout() {
        // Methods marked with JavascriptInterface are called on a WebView background thread, so
        // the work is posted to the owner activity's UI thread.
        getOwnerActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccountApi.setDebugEnabled(true);
                HtmlDialogHelper.sendCloseHtmlBroadcast(OperateSession.getInstance().getActivity());
            }
        });
    }

    @Keep
    @JavascriptInterface
    public String getLoginType() {
        // Returns the stored login type, or the given default string when no value has been saved.
        return Preferences.getString("key_login_type", "4399");
    }
}

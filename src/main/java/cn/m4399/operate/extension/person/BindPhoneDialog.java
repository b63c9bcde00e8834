/*
 * A phone-binding web dialog that reports success only when the page passes back the bind-ok code.
 * loadContent runs the same OAuth check as the other person pages and closes the dialog if the
 * user is not valid. The page calls onResult through the "bindPhoneCallback" interface, which
 * stores the code and dismisses the dialog. The dismiss override then calls the callback only for
 * code 2.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.app.Dialog;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class BindPhoneDialog extends ViceDialog {
    private static final int bindOkCode = 2;
    private final ResultCallback<Void> callback;
    /**
     * Starts at -2, so dismissing without any page result, for example after a failed OAuth check,
     * never counts as a successful bind.
     */
    private int resultCode = -2;

    BindPhoneDialog(@NonNull Activity activity, Dialog index, String userId,
                    ResultCallback<Void> callback, boolean inFullScr) {
        super(activity, index, userId, inFullScr);
        this.callback = callback;
    }

    @Override
    public void onBackPressed() {
        // This dialog can't be finished with back key.
    }

    @Override
    protected void loadContent() {
        super.loadContent();

        OauthLogin.checkOauth(new ResultCallback<OauthModel>() {
            @Override
            public void onResult(AlResult<OauthModel> result) {
                OauthModel oauthModel = result.data();
                // Only a missing or invalid user closes the dialog. Codes 606 to 609 go to
                // handleRestrictedCode; any other failure shows its message as a toast.
                if (oauthModel == null || !oauthModel.userValid()) {
                    dismiss();
                    if (result.code() == 606 || result.code() == 607 ||
                            result.code() == 608 || result.code() == 609) {
                        AccountApi.handleRestrictedCode(
                                OperateSession.getInstance().getActivity(), result.code(), result.message());
                    } else {
                        ActivityUtils.showToast(result.message());
                    }
                }
            }
        });

        webView.addJsInterface(this, "bindPhoneCallback");
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Every dismiss path checks the stored code, so success is reported after the dialog has
        // closed.
        if (resultCode == bindOkCode) {
            callback.onResult(AlResult.OK);
        }
    }

    @Keep
    @JavascriptInterface
    public void onResult(int code, String msg) {
        // The code must be stored before dismiss(), because dismiss reads it to decide whether to
        // call the callback.
        resultCode = code;
        dismiss();
    }
}

/*
 * Starts the quick-login screen with left and right links built from the fetched label entry. On
 * failure it hands LoginManager a code-26 failure with no oauth model, which clears the current
 * user locally and delivers that failure. The progress dialog is closed after either outcome.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.account.onekey.main.QuickLoginLabels;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class OnekeyResultCallback implements ResultCallback<QuickLoginLabels.LabelEntry> {
    final OnekeyLoginCallback callback;

    OnekeyResultCallback(OnekeyLoginCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(AlResult<QuickLoginLabels.LabelEntry> result) {
        if (result.success()) {
            QuickLoginLabels.LabelEntry data = result.data();
            callback.quickLogin.startQuickLogin(callback.activity,
                    callback.createClickListener(data.urlLeft), callback.createClickListener(data.urlRight));
        } else {
            callback.loginManager.handleOauthResult(new AlResult<OauthModel>(26
                    , false, result.message()));
        }
        callback.loginManager.dismissDialog(callback.activity, callback.dialog);
    }
}

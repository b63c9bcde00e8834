/*
 * Receives the fetched agreement for the login flow. When the fetch succeeds, it shows
 * AgreementDialog with the parsed AgreementInfo and lets AfterAgreementCallback continue. When the
 * fetch fails, no dialog appears and login runs directly with the stored activity, type and
 * callback.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class AgreementLoginCallback implements ResultCallback<AgreementInfo> {
    final int type;
    final Activity activity;
    final ResultCallback callback;

    AgreementLoginCallback(Activity activity,
                           int type,
                           ResultCallback callback) {
        this.activity = activity;
        this.type = type;
        this.callback = callback;
    }

    @Override
    public void onResult(AlResult<AgreementInfo> result) {
        if (result.success()) {
            new AgreementDialog(activity, result.data(), new AfterAgreementCallback(this)).show();
        } else {
            LoginManager.getInstance().login(activity, type, callback);
        }
    }
}

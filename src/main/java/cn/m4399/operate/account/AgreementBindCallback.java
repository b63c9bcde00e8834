/*
 * Receives the fetched agreement for the bind flow. When the fetch succeeds, it shows
 * AgreementDialog with the parsed AgreementInfo and lets AfterAgreementBindCallback continue. When
 * the fetch fails, no dialog appears and switchAccount runs directly with the stored activity,
 * type and callback.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class AgreementBindCallback implements ResultCallback<AgreementInfo> {
    final int type;
    final Activity activity;
    final ResultCallback callback;

    AgreementBindCallback(Activity activity,
                          int type,
                          ResultCallback callback) {
        this.activity = activity;
        this.type = type;
        this.callback = callback;
    }

    @Override
    public void onResult(AlResult<AgreementInfo> result) {
        if (result.success()) {
            new AgreementDialog(activity, result.data(), new AfterAgreementBindCallback(this)).show();
        } else {
            LoginManager.getInstance().switchAccount(activity, type, callback);
        }
    }
}

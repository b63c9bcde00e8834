/*
 * Continues the login flow once the agreement dialog reports a choice. Acceptance calls login with
 * the activity, type and callback kept in AgreementLoginCallback. Code 5, sent by the dialog's
 * kill_process action, exits the app. Any other failure, such as code 1 from cancel, reaches the
 * caller as code 24 with the dialog's message.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResultCallback;

class AfterAgreementCallback implements ResultCallback<Void> {
    final AgreementLoginCallback loginCallback;

    AfterAgreementCallback(AgreementLoginCallback loginCallback) {
        this.loginCallback = loginCallback;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        if (result.success()) {
            LoginManager.getInstance().login(loginCallback.activity,
                    loginCallback.type,
                    loginCallback.callback);
        } else {
            if (result.code() == 5) {
                AppUtils.exitApp(OperateSession.getInstance().getActivity());
            } else {
                loginCallback.callback.onResult(
                        new AlResult<Void>(24,
                                false,
                                result.message()));
            }
        }
    }
}

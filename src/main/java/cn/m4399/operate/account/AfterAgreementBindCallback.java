/*
 * Continues the bind flow once the agreement dialog reports a choice. Acceptance calls
 * switchAccount with the activity, type and callback kept in AgreementBindCallback. Code 5, which
 * the dialog's kill_process action sends, exits the app. Any other failure, such as code 1 from
 * cancel, reaches the caller as code 24 with the dialog's message.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResultCallback;

class AfterAgreementBindCallback implements ResultCallback<Void> {
    final AgreementBindCallback bindCallback;

    AfterAgreementBindCallback(AgreementBindCallback bindCallback) {
        this.bindCallback = bindCallback;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        if (result.success()) {
            LoginManager.getInstance().switchAccount(bindCallback.activity,
                    bindCallback.type,
                    bindCallback.callback);
        } else {
            if (result.code() == 5) {
                AppUtils.exitApp(OperateSession.getInstance().getActivity());
            } else {
                bindCallback.callback.onResult(
                        new AlResult<Void>(24,
                                false,
                                result.message()));
            }
        }
    }
}

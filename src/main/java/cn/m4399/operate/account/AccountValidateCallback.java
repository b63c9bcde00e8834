/*
 * Handles the oauth reply that LoginManager.loginWithModel requests for a stored user model. A
 * reply with a valid user goes through ProtocolChecker's agreement check, with a
 * ValidateResultCallback waiting for the answer. Any other reply clears the session user,
 * including the server logout, and hands LoginManager an empty UserModel as the result.
 */
package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

/*
 * Check if the uid is valid or not before dispatching this model
 */
class AccountValidateCallback implements ResultCallback<OauthModel> {
    final Activity activity;
    final LoginManager loginManager;

    AccountValidateCallback(LoginManager loginManager, Activity activity) {
        this.loginManager = loginManager;
        this.activity = activity;
    }

    @Override
    public void onResult(AlResult<OauthModel> result) {
        OauthModel oauth = result.data();
        if (oauth != null && oauth.userModel.isValid()) {
            ProtocolChecker.checkAgreement(activity, new ValidateResultCallback(this, oauth));
        } else {
            SessionHelper.clearUser(OperateSession.getInstance().getUserModel(), true);
            loginManager.deliverResult(new AlResult<>(result, new UserModel()));
        }
    }
}

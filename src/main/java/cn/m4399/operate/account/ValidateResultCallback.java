/*
 * Acts on the agreement check for a re-authorised user model. Acceptance continues the login
 * through handleOauthModel, and code 5 exits the app. Any other refusal resets the init state and
 * clears the user with the server logout; in these last two cases no result is delivered here.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.LoginInitializer;
import cn.m4399.operate.User;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResultCallback;

class ValidateResultCallback implements ResultCallback<Void> {
    final OauthModel model;
    final AccountValidateCallback callback;

    ValidateResultCallback(AccountValidateCallback callback, OauthModel model) {
        this.callback = callback;
        this.model = model;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        if (result.success()) {
            callback.loginManager.handleOauthModel(model);
        } else if (result.code() == 5) {
            AppUtils.exitApp(OperateSession.getInstance().getActivity());
        } else {
            // Clear local login status if treaty fails.
            LoginInitializer.markInitialized(false, new User());
            SessionHelper.clearUser(model.userModel, true);
        }
    }
}

/*
 * Handles the result of the session login started by LoginFlowCallback: an invalid user model
 * marks login initialization as failed with an empty User and shows the account intercept; valid
 * results need nothing here.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.AccountIntercept;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class LoginCheckCallback implements ResultCallback<UserModel> {
    final LoginFlowCallback callback;

    LoginCheckCallback(LoginFlowCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(AlResult<UserModel> result) {
        // Expects result.data() to be non-null.
        if (!result.data().isValid()) {
            LoginInitializer.markInitialized(false, new User());
            AccountIntercept.showIntercept(callback.activity);
        }
    }
}

/*
 * Continues the login flow when the preceding step reports back: the result's content is ignored,
 * and the session login starts on the stored activity with a LoginCheckCallback that checks the
 * returned user.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class LoginFlowCallback implements ResultCallback<Void> {
    final OperateSession session;
    final Activity activity;

    LoginFlowCallback(OperateSession session, Activity activity) {
        this.session = session;
        this.activity = activity;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        session.login(activity, new LoginCheckCallback(this));
    }
}

/*
 * Passes a finished pre-login back to a ResultCallback, building the result from the state that
 * the owning CmccPreLogin stored before this runs.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;

import org.json.JSONObject;

class PreLoginCallback implements JsonCallback2 {
    final CmccPreLogin owner;
    final ResultCallback callback;

    PreLoginCallback(CmccPreLogin preLogin, ResultCallback callback) {
        this.owner = preLogin;
        this.callback = callback;
    }

    @Override
    public void onResult(int state, JSONObject json) {
        Logger.errorFormat("====== 2.1.1 CmUnion preLogin now: %s", owner.isPreLoginValid());
        Logger.debugFormat("****** 2.1.1 CmUnion preLogin now: %s", json);
        // Success comes from the owner's cached result, not from state, and so do the code and
        // message; preLogin stores that result before calling back.
        callback.onResult(new AlResult<>(owner.preLoginResult.code, owner.isPreLoginValid(),
                owner.preLoginResult.message));
    }
}

/*
 * Groups login result codes into a success check, a success-or-pending check and a failed check,
 * and clears login state through LoginManager. The checks can overlap: code 100 with success()
 * false passes both isLoginSuccess and isLoginFailed.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.PopConfig;
import cn.m4399.operate.support.AlResult;

public class LoginResults {

    public static void clearLoginState() {
        LoginManager.getInstance().finishLogin();
    }

    public static boolean isLoginSuccess(AlResult<PopConfig> login) {
        int code = login.code();
        return code == 100 || code == 200;
    }

    public static boolean isLoginOrPending(AlResult<PopConfig> login) {
        int code = login.code();
        return code == 100 || code == 200
                || code == 201
                || code == 202;
    }

    public static boolean isLoginFailed(AlResult<PopConfig> login) {
        int code = login.code();
        return !login.success()
                || code == 401
                || code == 402
                || code == 403;
    }
}

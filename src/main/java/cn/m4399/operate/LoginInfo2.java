package cn.m4399.operate;

import cn.m4399.operate.account.onekey.main.LoginUser;

/**
 * The account a one-key login was exchanged for: the refresh token and the uid it belongs to.
 */
public class LoginInfo2 {
    private final String uid;
    private final String refreshToken;

    /**
     * Private, so instances come only from a LoginUser through from().
     */
    private LoginInfo2(String uid, String refreshToken) {
        this.uid = uid;
        this.refreshToken = refreshToken;
    }

    public static LoginInfo2 from(LoginUser user) {
        // user must not be null; its uid and token are copied once.
        return new LoginInfo2(user.getUid(), user.getRefreshToken());
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * The uid, which the refresh request puts in its device value.
     */
    public String getDevice() {
        return uid;
    }
}

/*
 * Ends user sessions. logout runs the full sign-out: it tells the server if the user is valid,
 * clears coupons, logs out the account API, resets the init state, stops anti-cheat, notifies the
 * global listener and shows the intercept. clearUser is the lighter form used when a login attempt
 * fails or a switch replaces a user. Both server calls ignore their responses.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.LoginInitializer;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.ExchangeResponse;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpResponse2;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.HashMap;
import java.util.Map;

class SessionHelper {
    private static final String LOGOUT_URL = "https://m.sdkapi.example/openapiv2/oauth-out.html";

    static void logout(boolean relogin) {
        final UserModel user = OperateSession.getInstance().getUserModel();

        // The server call and coupon clearing happen only for a valid user; the local reset below
        // runs either way.
        if (user.isValid()) {
            OperateSession.getInstance().getCoupon().clear();

            // Logout
            Map<String, String> params = new HashMap<>();
            params.put("device", OperateSession.getInstance().getDeviceInfo());
            params.put("state", user.state);
            NetworkRequest.post().setUrl(LOGOUT_URL).addBodyParams(params)
                    .executeAsync(ExchangeResponse.class, new ResultCallback<ExchangeResponse>() {
                        @Override
                        public void onResult(AlResult<ExchangeResponse> result) {
                        }
                    });
        }

        AccountApi.logout();

        // Reset login initializer status
        LoginInitializer.markInitialized(false, new User());
        OperateSession.getInstance().getAntiCheat().destroy();
        OperateCenter.getInstance().getOnInitGlobalListener().onUserAccountLogout(relogin);

        AccountIntercept.showIntercept(OperateSession.getInstance().getActivity());
    }

    /**
     * Reports the logout for a valid user and always clears coupons. It calls AccountApi.logout
     * only when syncWithServer is true, as on the failed-validation paths, and not on a switch.
     */
    static void clearUser(UserModel user, boolean syncWithServer) {
        if (user.isValid()) {
            reportLogout(user);
        }

        OperateSession.getInstance().getCoupon().clear();
        if (syncWithServer) {
            AccountApi.logout();
        }
    }

    private static void reportLogout(UserModel user) {
        Map<String, String> params = new HashMap<>();
        // The device value is derived from the given user's uid, not the plain device info used by
        // the other requests.
        params.put("device", OperateSession.getInstance().getDeviceValue(user.uid));
        params.put("state", user.state);

        NetworkRequest.post().setUrl(LOGOUT_URL)
                .addBodyParams(params)
                .executeAsync(new ResultCallback<HttpResponse2>() {
                    @Override
                    public void onResult(AlResult<HttpResponse2> result) {
                    }
                });
    }
}

/*
 * Posts the device info and the current user's state value to the OAuth endpoint, and the network
 * layer parses the reply into an OauthModel and hands it to the caller's callback asynchronously.
 */
package cn.m4399.operate.extension.person;

import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.HashMap;

public class OauthLogin {
    private static final String OAUTH_URL = "https://api.example/openapiv2/oauth.html";

    public static void checkOauth(ResultCallback<OauthModel> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("device", OperateSession.getInstance().getDeviceInfo());
        // The session's user model is dereferenced directly, so a user model must already exist
        // when this runs.
        params.put("state", OperateSession.getInstance().getUserModel().state);

        NetworkRequest.post()
                .setUrl(OAUTH_URL)
                .addBodyParams(params)
                .executeAsync(OauthModel.class, callback);
    }
}

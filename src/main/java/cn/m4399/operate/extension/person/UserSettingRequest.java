/*
 * Fetches the entries for the user's settings page from the server and returns them through a
 * callback. request builds the device, state, login-source and top-bar parameters and posts them
 * asynchronously, and UserSettingResult checks and parses the reply. The parser turns each of six
 * JSON sections into a SettingItem and sets a matching no flag for any section that is absent.
 * After the caller's callback has run, a failed result is also passed to the account layer's
 * restricted-code handling, together with the activity.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashMap;

import org.json.JSONObject;

class UserSettingRequest {
    private static final String USER_SETTING_URL =
            "https://api.example/openapiv2/oauth-userSetting.html";

    /**
     * One settings row as the server sends it. optString turns a missing key into an empty string
     * rather than null, so after parse runs every field is non-null.
     */
    static class SettingItem {
        String label;
        String statusLabel;
        String action;
        String url;
        String toast;
        String urlTitle;

        void parse(JSONObject json) {
            label = json.optString("label");
            statusLabel = json.optString("status_label");
            action = json.optString("action");
            url = json.optString("url");
            toast = json.optString("toast");
            urlTitle = json.optString("url_title");
        }
    }

    static class UserSettingResult implements ResponseParser {
        SettingItem idCard;
        SettingItem protocol;
        SettingItem protocol2;
        SettingItem password;
        SettingItem phone;
        SettingItem cancel;

        /**
         * Each flag is true when its section was absent or was not a JSON object. The matching
         * SettingItem still exists, but parse never ran on it, so all its fields are null; test
         * the flag before reading the item.
         */
        boolean noIdCard;
        boolean noProtocol;
        boolean noProtocol2;
        boolean noPassword;
        boolean noCancel;
        boolean noPhone;

        @Override
        public boolean isSuccess(int statusCode, JSONObject body) {
            // The reply counts as successful only when the checker finds a non-empty "result"
            // field and a "code" equal to 200.
            return new JsonChecker()
                    .notEmpty("result")
                    .equalsTo(200, "code")
                    .check(body);
        }

        @Override
        public void parse(JSONObject body) {
            JSONObject idCardJson = body.optJSONObject("idcard");
            idCard = new SettingItem();
            if (idCardJson == null) {
                noIdCard = true;
            } else {
                idCard.parse(idCardJson);
            }
            JSONObject protocolJson = body.optJSONObject("protocol");
            protocol = new SettingItem();
            if (protocolJson == null) {
                noProtocol = true;
            } else {
                protocol.parse(protocolJson);
            }
            JSONObject protocol2Json = body.optJSONObject("protocol2");
            protocol2 = new SettingItem();
            if (protocol2Json == null) {
                noProtocol2 = true;
            } else {
                protocol2.parse(protocol2Json);
            }
            JSONObject phoneJson = body.optJSONObject("phone");
            phone = new SettingItem();
            if (phoneJson == null) {
                noPhone = true;
            } else {
                phone.parse(phoneJson);
            }
            JSONObject cancelJson = body.optJSONObject("cancel");
            cancel = new SettingItem();
            if (cancelJson == null) {
                noCancel = true;
            } else {
                cancel.parse(cancelJson);
            }
            JSONObject passwordJson = body.optJSONObject("password");
            password = new SettingItem();
            if (passwordJson == null) {
                noPassword = true;
            } else {
                password.parse(passwordJson);
            }
        }
    }

    static void request(final Activity activity, final ResultCallback<UserSettingResult> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("device", OperateSession.getInstance().getDeviceInfo());
        params.put("state", OperateSession.getInstance().getUserModel().state);
        // Sends the stored login type, which defaults to "4399" when none has been saved.
        params.put("source", Preferences.getString("key_login_type", "4399"));
        params.put("top_bar", "1");

        NetworkRequest.post()
                .setUrl(USER_SETTING_URL)
                .addBodyParams(params)
                .executeAsync(UserSettingResult.class,
                        new ResultCallback<UserSettingResult>() {
                            @Override
                            public void onResult(AlResult<UserSettingResult> result) {
                                // The caller always gets the result first, whether it succeeded or
                                // failed. Restricted-code handling for a failure runs afterwards,
                                // with the same activity.
                                callback.onResult(result);
                                if (!result.success()) {
                                    AccountApi.handleRestrictedCode(activity, result.code(),
                                            result.message());
                                }
                            }
                        });
    }
}

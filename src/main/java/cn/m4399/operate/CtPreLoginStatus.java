/*
 * Turns a pre-login JSON reply into a status object that callers check for validity and ask for a
 * display message. parse never returns null. It starts from a default of code 80104 with no data,
 * then overwrites fields only as far as the JSON allows.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.support.ResourceUtils;

class CtPreLoginStatus {
    /**
     * Default code, kept when the reply is empty, cannot be parsed or lacks "result";
     * getErrorMessage maps it to a localized not-pre-logged-in message.
     */
    int code = 80104;
    private String message;
    private String accessCode;
    private long expiredTime;
    String operatorType;

    static CtPreLoginStatus parse(String json) {
        CtPreLoginStatus originParas = new CtPreLoginStatus();
        if (TextUtils.isEmpty(json)) {
            return originParas;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            originParas.code = jsonObject.optInt("result", 80104);
            originParas.message = jsonObject.optString("msg", "");
            // Code -10008 discards the server text and uses a localized over-limit message
            // instead.
            if (originParas.code == -10008) {
                originParas.message = ResourceUtils.getString3(
                        ResourceUtils.getStringId("m4399_login_error_over_limit"));
            }

            JSONObject data = jsonObject.optJSONObject("data");
            if (data != null) {
                originParas.accessCode = data.optString("accessCode");
                originParas.expiredTime = data.optLong("expiredTime");
                originParas.operatorType = data.optString("operatorType");
            }
        } catch (JSONException e) {
            // A malformed reply keeps the defaults and any fields already set before the failure.
            e.printStackTrace();
        }
        return originParas;
    }

    boolean isValid() {
        // Needs both the success code and an unexpired token; expiredTime is compared as epoch
        // milliseconds, and a missing value of 0 always fails.
        return code == 0 && System.currentTimeMillis() < expiredTime;
    }

    String getErrorMessage() {
        if (!TextUtils.isEmpty(message)) {
            return message;
        }
        if (code == 80104) {
            return ResourceUtils.getString3(
                    ResourceUtils.getStringId("ct_account_error_not_pre_login"));
        }
        return "Unknown error";
    }

    @NonNull
    @Override
    public String toString() {
        return "CtPreLoginStatus{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", accessCode='" + accessCode + '\'' +
                ", expiredTime=" + expiredTime +
                '}';
    }
}

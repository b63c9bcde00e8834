/*
 * Parses the JSON response of the pre-login call into a status with an absolute expiry time, and
 * tells whether that status can still be used.
 */
package cn.m4399.operate.account.onekey.wo;

import android.support.annotation.NonNull;

import cn.m4399.operate.account.onekey.main.ResultCodes;

import org.json.JSONException;
import org.json.JSONObject;

class PreLoginStatus {
    private static final int DEFAULT_EXPIRES_SEC = 3 * 60;

    /**
     * This default survives only when parsing fails; a parsed response with no resultCode reads as
     * 0 through optInt.
     */
    int resultCode = ResultCodes.CODE_PRE_LOGIN_FAILED;
    String resultMsg;
    String accessCode;

    String mobile;
    private String traceId;
    String operatorType;
    private long expiredAt;
    private String msgId;

    static PreLoginStatus parse(String content) {
        final PreLoginStatus status = new PreLoginStatus();

        try {
            final JSONObject json = new JSONObject(content);
            status.resultCode = json.optInt("resultCode");
            status.resultMsg = json.optString("resultMsg");
            status.traceId = json.optString("traceId");
            status.operatorType = json.optString("operatorType");

            final JSONObject child = json.optJSONObject("resultData");
            if (child != null) {
                status.accessCode = child.optString("accessCode");
                status.mobile = child.optString("mobile");
                // The relative lifetime in seconds becomes an absolute time in milliseconds. With
                // expires 60, expiredAt is now + 60,000; without the key, the 180 s default gives
                // now + 180,000. Without resultData, expiredAt stays 0.
                status.expiredAt = System.currentTimeMillis()
                        + child.optLong("expires", DEFAULT_EXPIRES_SEC) * 1000;
                status.msgId = child.optString("msgId");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // The JSONObject constructor is the only call here that throws, so after a failure
            // every other field keeps its default and isValid is false.
            status.resultMsg = e.getMessage();
        }

        return status;
    }

    boolean isValid() {
        // Both tests are needed: a code-0 response that lacks resultData has expiredAt 0 and is
        // never valid.
        return resultCode == 0 && System.currentTimeMillis() < expiredAt;
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("WoPreLoginStatus{");
        builder.append("resultCode=").append(resultCode);
        builder.append(", resultMsg='").append(resultMsg).append('\'');
        builder.append(", accessCode='").append(accessCode).append('\'');
        builder.append(", mobile='").append(mobile).append('\'');
        builder.append(", traceId='").append(traceId).append('\'');
        builder.append(", operatorType='").append(operatorType).append('\'');
        builder.append(", expiredAt=").append(expiredAt);
        builder.append(", msgId='").append(msgId).append('\'');
        builder.append('}');
        return builder.toString();
    }
}

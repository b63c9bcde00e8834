/*
 * Turns a JSON login response into a result object holding the code, message, request id, and the
 * access code, auth code, expiry and operator type found under its data object. parse never
 * throws. isSuccess is true only for code 0.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

class CtLoginResult {
    private int resultCode;
    private String message;
    /**
     * The two codes are package-visible, unlike the other fields. The code and the message are the
     * only fields with getters.
     */
    String authCode;
    String accessCode;
    private String expiredTime;
    private String operatorType;
    private String reqId;

    static CtLoginResult parse(String result) {
        CtLoginResult ctResult = new CtLoginResult();
        // An empty or unparsable input keeps result code 80101, which isSuccess reports as failure.
        ctResult.resultCode = 80101;
        if (TextUtils.isEmpty(result)) {
            return ctResult;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            // A missing result member also gives 80101. For example, {"result":0} gives code 0, so
            // isSuccess returns true.
            ctResult.resultCode = jsonObject.optInt("result", 80101);
            ctResult.message = jsonObject.optString("msg", "");
            // With no default given, optString returns an empty string when reqId is absent.
            ctResult.reqId = jsonObject.optString("reqId");
            // A missing data member, or one that is not an object, leaves all four data fields
            // null rather than empty.
            JSONObject data = jsonObject.optJSONObject("data");
            if (data != null) {
                ctResult.accessCode = data.optString("accessCode", "");
                ctResult.authCode = data.optString("authCode", "");
                ctResult.expiredTime = data.optString("expiredTime", "");
                ctResult.operatorType = data.optString("operatorType", "");
            }
        } catch (JSONException e) {
            // Invalid JSON keeps the fields parsed so far; an unparsable string leaves resultCode
            // at 80101.
            e.printStackTrace();
        }
        return ctResult;
    }

    int getResultCode() {
        return resultCode;
    }

    String getMessage() {
        return message;
    }

    boolean isSuccess() {
        return resultCode == 0;
    }

    @Override
    @NonNull
    public String toString() {
        // The accessCode field is printed under the label accessToken.
        return "CtLoginResult{" +
                "code=" + resultCode +
                ", message='" + message + '\'' +
                ", accessToken='" + accessCode + '\'' +
                ", authCode='" + authCode + '\'' +
                ", expiredTime='" + expiredTime + '\'' +
                ", operatorType='" + operatorType + '\'' +
                ", reqId='" + reqId + '\'' +
                '}';
    }
}

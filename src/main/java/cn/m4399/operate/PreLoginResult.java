package cn.m4399.operate;

import cn.m4399.operate.account.onekey.main.ResultCodes;

import org.json.JSONObject;

/**
 * Parsed China Mobile pre-login answer: {resultCode, resultMsg, operatorType}; it counts as failed
 * until an answer sets code 0.
 */
class PreLoginResult {
    /**
     * Stays the failure code when the answer is null or has no resultCode.
     */
    int code = ResultCodes.CODE_PRE_LOGIN_FAILED;
    String message;
    /**
     * The operator type of the SIM.
     */
    String data;

    static PreLoginResult parse(JSONObject json) {
        PreLoginResult result = new PreLoginResult();
        if (json != null) {
            result.code = json.optInt("resultCode", ResultCodes.CODE_PRE_LOGIN_FAILED);
            result.message = json.optString("resultMsg");
            result.data = json.optString("operatorType");
        }
        return result;
    }

    boolean isSuccess() {
        // Only code 0 counts as success.
        return code == 0;
    }
}

/*
 * Parses a reply that counts as successful whenever its code is non-empty, and exposes its boolean
 * result.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;

public final class ResultInfo implements ResponseParser {
    private boolean result;

    @Override
    public boolean isSuccess(int state, JSONObject json) {
        return new JsonChecker()
                .notEmpty("code")
                .check(json);
    }

    @Override
    public void parse(JSONObject json) {
        // optBoolean gives false when result is missing or can't be read as a boolean.
        result = json.optBoolean("result");
    }

    public boolean getResult() {
        return result;
    }
}

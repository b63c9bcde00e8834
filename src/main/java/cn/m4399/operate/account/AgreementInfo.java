/*
 * Parses the agreement response. isSuccess accepts only code 200 with a non-empty result, and
 * parse copies content, tips, and the name and func of btn_ok and btn_cancel. A missing button
 * object leaves both of its fields null, which AgreementDialog treats as a hidden button.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

class AgreementInfo implements ResponseParser {
    String content;
    String tips;
    String okName;
    String okFunc;
    String cancelName;
    String cancelFunc;

    @Override
    public boolean isSuccess(int code, JSONObject result) {
        return new JsonChecker()
                .equalsTo(200, "code")
                .notEmpty("result")
                .check(result);
    }

    @Override
    public void parse(JSONObject dataObj) {
        content = dataObj.optString("content");
        tips = dataObj.optString("tips");

        JSONObject ok = dataObj.optJSONObject("btn_ok");
        okName = ok != null ? ok.optString("name") : null;
        okFunc = ok != null ? ok.optString("func") : null;

        JSONObject cancel = dataObj.optJSONObject("btn_cancel");
        cancelName = cancel != null ? cancel.optString("name") : null;
        cancelFunc = cancel != null ? cancel.optString("func") : null;
    }
}

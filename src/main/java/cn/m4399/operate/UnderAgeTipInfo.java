/*
 * Parses the under-age tip response. isSuccess accepts a response only when its code is 200 and
 * its result is non-empty. parse then fills the title, the tip text and the confirm and cancel
 * button settings from the given object.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;

/**
 * 未成年提示信息
 */
public class UnderAgeTipInfo implements ResponseParser {
    /**
     * Title
     */
    private String title;
    /**
     * 提示语
     */
    private String underAgeTip;
    /**
     * 确认按钮
     */
    private DialogButton btnOk;
    /**
     * 取消按钮
     */
    private DialogButton btnCancel;

    public String getTitle() {
        return title;
    }

    public String getUnderAgeTip() {
        return underAgeTip;
    }

    public DialogButton getBtnOk() {
        return btnOk;
    }

    public DialogButton getBtnCancel() {
        return btnCancel;
    }

    @Override
    public boolean isSuccess(int code, JSONObject src) {
        // Through the EqualsRule string handling, the code may arrive as the number 200 or as the
        // text "200".
        return new JsonChecker()
                .equalsTo(200, "code")
                .notEmpty("result")
                .check(src);
    }

    @Override
    public void parse(JSONObject data) {
        // Missing text fields become empty strings rather than null.
        title = data.optString("title", "");

        underAgeTip = data.optString("under_age_tip", "");

        btnOk = new DialogButton().parse(data.optJSONObject("btn_ok"));

        btnCancel = new DialogButton().parse(data.optJSONObject("btn_cancel"));
    }

}

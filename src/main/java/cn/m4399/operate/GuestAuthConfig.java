/*
 * Holds the content of the real-name dialog, filled in by parse from the dialog's JSON. Each plain
 * field takes the opt default when its key is missing: "" for text, 0 or false for flags, and 0.6
 * for the dim amount. The links and buttons are created once, empty, and parse fills them in place
 * through their own parseFrom. A link whose object is missing keeps its current values.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * 实名认证弹窗（弹窗类型 3，也是实名窗口 sdk_smrz_window_v2 的内容）：姓名与身份证号输入框、提示、
 * 海外用户与反馈链接、提交按钮、账号栏和关闭按钮。
 */
public class GuestAuthConfig {
    public String id;
    public boolean onlyFirst;
    public String title;
    public String warnTip;
    public int warnIconFlag;
    public String tip;
    public String nameLabel;
    public String nameHint;
    public String identifyLabel;
    public String identifyHint;
    public float dimAmount;
    /**
     * 有地址时显示关闭按钮，点击执行 closeButton 的动作
     */
    public final LinkInfo closeLink = new LinkInfo();
    public final CloseButtonInfo closeButton = new CloseButtonInfo();
    public final AccountInfo account = new AccountInfo();
    /**
     * 由实名流程打开时显示的账号栏
     */
    public final AccountInfo callbackAccount = new AccountInfo();
    /**
     * 海外用户认证页，地址中的 %s 依次为 uid、access token、游戏 key
     */
    public final LinkInfo foreignLink = new LinkInfo();
    public final LinkInfo feedbackLink = new LinkInfo();
    public final LinkInfo commitLink = new LinkInfo();
    public final LinkInfo destroyLink = new LinkInfo();

    /**
     * 账号栏：文字、点击后的动作，是否显示
     */
    public static class AccountInfo extends CloseButtonInfo {
        public boolean visible;

        @Override
        void parseFrom(JSONObject json) {
            super.parseFrom(json);
            // Without an account object the bar stays hidden; otherwise the show key decides, and
            // a missing key gives false.
            visible = json != null && json.optBoolean("show");
        }
    }

    public void parse(JSONObject json) {
        id = json.optString("id");
        // Only the number 1 counts as true; any other number, or a missing key, gives false.
        onlyFirst = json.optInt("only_first") == 1;
        title = json.optString("title");
        warnTip = json.optString("warn_tip");
        warnIconFlag = json.optInt("warn_icon");
        tip = json.optString("tip");
        nameLabel = json.optString("name_label");
        nameHint = json.optString("name_hint");
        identifyLabel = json.optString("identify_label");
        identifyHint = json.optString("identify_hint");
        dimAmount = (float) json.optDouble("transparency", 0.6);
        // The same close object feeds both the close link and the close button.
        closeLink.parseFrom(json.optJSONObject("close"));
        closeButton.parseFrom(json.optJSONObject("close"));
        account.parseFrom(json.optJSONObject("account"));
        callbackAccount.parseFrom(json.optJSONObject("callback_account"));
        foreignLink.parseFrom(json.optJSONObject("foreign"));
        feedbackLink.parseFrom(json.optJSONObject("link"));
        commitLink.parseFrom(json.optJSONObject("commit"));
        destroyLink.parseFrom(json.optJSONObject("destroy"));
    }
}

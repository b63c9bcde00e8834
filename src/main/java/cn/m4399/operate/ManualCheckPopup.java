/*
 * Holds the content of the manual-check popup as read from one server JSON object. parse copies
 * the text fields and fills each nested link, close button and account part from its own key, and
 * callers then read the public fields.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * 人工核实弹窗（弹窗类型 4，实名窗口 type 为 4 时的内容）：提示、前往核实页的按钮、海外用户与反馈链接、
 * 账号栏和关闭按钮。
 */
public class ManualCheckPopup {
    public boolean onlyFirst;
    public String title;
    public String warnTip;
    public int warnIcon;
    public String tip;
    /**
     * 有地址时显示关闭按钮，点击执行 closeButton 的动作
     */
    public final LinkInfo closeInfo = new LinkInfo();
    public final CloseButtonInfo closeButton = new CloseButtonInfo();
    public final GuestAuthConfig.AccountInfo accountInfo = new GuestAuthConfig.AccountInfo();
    /**
     * 核实页与海外用户认证页，地址中的 %s 依次为 uid、access token、游戏 key
     */
    public final LinkInfo review = new LinkInfo();
    public final LinkInfo foreignLink = new LinkInfo();
    public final LinkInfo ucLink = new LinkInfo();
    public final LinkInfo destroyTip = new LinkInfo();

    public void parse(JSONObject json) {
        // Any value other than 1, or a missing key, leaves onlyFirst false; missing strings come
        // back as empty text and a missing warn_icon as 0.
        onlyFirst = json.optInt("only_first") == 1;
        title = json.optString("title");
        warnTip = json.optString("warn_tip");
        warnIcon = json.optInt("warn_icon");
        tip = json.optString("tip");
        closeInfo.parseFrom(json.optJSONObject("close"));
        // The same "close" object feeds both closeInfo and closeButton, so one server entry gives
        // both the link and the button's action.
        closeButton.parseFrom(json.optJSONObject("close"));
        accountInfo.parseFrom(json.optJSONObject("account"));
        review.parseFrom(json.optJSONObject("review"));
        foreignLink.parseFrom(json.optJSONObject("foreign"));
        ucLink.parseFrom(json.optJSONObject("link"));
        destroyTip.parseFrom(json.optJSONObject("destroy"));
    }
}

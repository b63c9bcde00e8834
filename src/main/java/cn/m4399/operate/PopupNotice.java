/*
 * Fills a popup notice from a JSON response, after the base model has read its own fields. Flags,
 * strings and numbers use the opt getters, so missing keys leave false, empty strings or zero,
 * while link, close button and transparency are set only when their data is present.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Popup.
 */
public class PopupNotice extends BaseModel {
    /**
     * 提示语
     */
    public String content;
    public String tips;
    /**
     * 链接
     */
    public LinkInfo link;
    public boolean onlyFirst;
    public boolean must;
    /**
     * 关闭按钮
     */
    public CloseButtonInfo closeButton;
    /**
     * 公告id
     */
    public String id;
    public long beforeStart;
    public long beforeStartCountdown;
    public String beforeStartText;
    public String beforeStartFormat;
    public String beforeStartTitle;
    public String beforeStartCountdownTitle;
    public String beforeStartCountdownFormat;
    /**
     * 背景透明度
     */
    public float transparency = 0.6f;

    @Override
    void parseFrom(JSONObject response) {
        super.parseFrom(response);
        // Both flags are true only when the value is exactly 1; a missing key reads as 0.
        this.onlyFirst = response.optInt("only_first") == 1;
        this.must = response.optInt("must") == 1;
        this.content = response.optString("content");
        this.tips = response.optString("tips");
        this.id = response.optString("id");

        //链接
        JSONObject linkJson = response.optJSONObject("link");
        // link stays null when the response has no link object.
        if (linkJson != null) {
            this.link = new LinkInfo();
            this.link.parseFrom(linkJson);
        }

        // 开始前的信息
        this.beforeStart = response.optLong("before_start");
        this.beforeStartFormat = response.optString("before_start_format");
        this.beforeStartTitle = response.optString("before_start_title");
        this.beforeStartCountdownTitle = response.optString("before_start_countdown_title");
        this.beforeStartCountdownFormat = response.optString("before_start_countdown_format");
        this.beforeStartCountdown = response.optLong("before_start_countdown");
        this.beforeStartText = response.optString("before_start_text");

        //透明度
        String transparency = response.optString("transparency");
        // An empty or missing value keeps the 0.6 default; non-numeric text throws
        // NumberFormatException out of parseFrom.
        if (!TextUtils.isEmpty(transparency)) {
            this.transparency = Float.parseFloat(transparency);
        }

        //关闭按钮
        JSONObject closeButton = response.optJSONObject("close_button");
        // closeButton stays null unless the object exists and its show flag is true.
        if (closeButton == null || !closeButton.optBoolean("show")) {
            return;
        }
        this.closeButton = new CloseButtonInfo();
        this.closeButton.parseFrom(closeButton);
    }
}

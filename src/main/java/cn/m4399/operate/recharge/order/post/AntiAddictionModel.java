/*
 * Holds the anti-addiction data from an order reply and fills itself from that reply through
 * parseFrom. The order submitter builds one from the reply that blocked an order and passes it,
 * with the message, to the anti-addiction dialog. The two limit amounts are private and are read
 * only by toString.
 */
package cn.m4399.operate.recharge.order.post;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Anti-addiction model and parse functions
 */

public class AntiAddictionModel {
    private String oneLimitMoney;
    private String monthLimitMoney;
    public String tips;
    public boolean showDetail;
    public String detailUrl;
    public int buttonNum;
    public int forumsId;
    public String button1Content;
    public String button2Content;
    public long beforeStart;
    public long beforeStartCountdown;
    public String beforeStartText;
    public String beforeStartFormat;
    public String beforeStartTitle;
    public String beforeStartCountdownTitle;
    public String beforeStartCountdownFormat;
    /**
     * Default opacity, kept when the reply has no transparency value or has no data object.
     */
    public float transparency = 0.6f;

    /**
     * Reads nothing unless the reply has a data object. The limits, tips, buttons and forum id
     * come from data, while the before-start and transparency values come from the top-level reply
     * itself. Missing keys fall back to the empty string, 0 or false that the opt methods return.
     */
    void parseFrom(JSONObject rawData) {
        JSONObject data = rawData.optJSONObject("data");
        if (null != data) {
            this.oneLimitMoney = data.optString("one_limit_money");
            this.monthLimitMoney = data.optString("month_limit_money");
            this.tips = data.optString("tips");
            // Only the value 1 turns the detail link on; a missing key reads as 0, which gives
            // false.
            this.showDetail = data.optInt("is_show_detail") == 1;
            this.detailUrl = data.optString("detail_url");
            this.buttonNum = data.optInt("button_num"); //按钮数量
            this.forumsId = data.optInt("forums_id");  //游戏帖子id
            this.button1Content = data.optString("button1_content");
            // The second button text is read only when exactly two buttons are announced. For
            // example, button_num 1 leaves it empty even if the reply carries button2_content.
            this.button2Content = buttonNum == 2 ? data.optString("button2_content") : "";
            this.beforeStart = rawData.optLong("before_start");
            this.beforeStartFormat = rawData.optString("before_start_format");
            this.beforeStartTitle = rawData.optString("before_start_title");
            this.beforeStartCountdownTitle = rawData.optString("before_start_countdown_title");
            this.beforeStartCountdownFormat = rawData.optString("before_start_countdown_format");
            this.beforeStartCountdown = rawData.optLong("before_start_countdown");
            this.beforeStartText = rawData.optString("before_start_text");
            // An empty or missing value keeps the 0.6 default; a non-numeric value makes
            // parseFloat throw NumberFormatException out of parseFrom.
            String transparency = rawData.optString("transparency");
            if (!TextUtils.isEmpty(transparency)) {
                this.transparency = Float.parseFloat(transparency);
            }
        }
    }

    @NonNull
    @Override
    public String toString() {
        // Lists only the fields taken from the data object; the before-start and transparency
        // values are left out.
        return "AddictionModel{" +
                "oneLimitMoney='" + oneLimitMoney + '\'' +
                ", monthLimitMoney='" + monthLimitMoney + '\'' +
                ", tip='" + tips + '\'' +
                ", isShowDetail=" + showDetail +
                ", detailUrl='" + detailUrl + '\'' +
                ", buttonNum=" + buttonNum +
                ", forumsId=" + forumsId +
                ", button1='" + button1Content + '\'' +
                ", button2='" + button2Content + '\'' +
                '}';
    }
}

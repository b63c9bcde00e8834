/*
 * Parses a bubble notice from JSON, filling its plain fields and handing the nested "link" and
 * "button" objects to their own parsers.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * 防沉迷气泡提示（弹窗类型 2）：内容与链接，一个动作按钮，以及倒数 duration 秒后自动关闭的关闭按钮。
 */
public class BubbleNotice {
    public String id;
    public String content;
    /**
     * 关闭按钮文字，其中的 %d 显示剩余秒数
     */
    public String negativeText;
    public long duration;
    public final LinkInfo link = new LinkInfo();
    public final CloseButtonInfo button = new CloseButtonInfo();

    void parseFrom(JSONObject json) {
        id = json.optString("id");
        content = json.optString("content");
        negativeText = json.optString("negative_text");
        // optLong gives 0 when "duration" is absent or not a number.
        duration = json.optLong("duration");
        link.parseFrom(json.optJSONObject("link"));
        button.parseFrom(json.optJSONObject("button"));
    }
}

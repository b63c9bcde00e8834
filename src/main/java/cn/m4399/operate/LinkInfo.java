/*
 * Holds one dialog link read from JSON; its strings start empty.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * 弹窗中的链接：文字、网页地址与标题；toolId 不为 0 时可在游戏盒的工具页打开 toolUrl。
 */
public class LinkInfo {
    public String url = "";
    public String text = "";
    public String title = "";
    public String toolUrl = "";
    public int toolId;

    void parseFrom(JSONObject json) {
        // A missing object keeps the current values; a present one replaces every field, with
        // missing keys giving "" or 0.
        if (json == null) return;
        url = json.optString("url");
        text = json.optString("text");
        title = json.optString("title");
        toolUrl = json.optString("tool_url");
        toolId = json.optInt("tool_id");
    }
}

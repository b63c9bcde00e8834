/*
 * Parses one popup button from JSON.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * 弹窗按钮：文字、点击后的动作，以及动作为 new_popups 时要打开的弹窗 key。
 */
public class CloseButtonInfo {
    public String action = "";
    public String text = "";
    public String nextKey = "";

    void parseFrom(JSONObject json) {
        // A null object keeps the empty-string defaults; for a present object, optString also
        // yields an empty string for any absent key.
        if (json == null) return;
        action = json.optString("action");
        text = json.optString("text");
        nextKey = json.optString("next_key");
    }
}

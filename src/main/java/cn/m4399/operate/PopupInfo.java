/*
 * Parses a popup response: a reply succeeds when code is 200 and result is non-empty, and parse
 * then reads content, id, duration field and an optional transparency.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONObject;

public class PopupInfo implements cn.m4399.operate.support.network.ResponseParser {
    public String content;
    public String popupId;
    public int last;
    /**
     * This default stays when the response omits transparency or sends it empty.
     */
    public float transparency = 0.6f;

    @Override
    public boolean isSuccess(int state, JSONObject json) {
        return new JsonChecker()
                .equalsTo(200, "code")
                .notEmpty("result")
                .check(json);
    }

    @Override
    public void parse(JSONObject json) {
        content = json.optString("content");
        popupId = json.optString("popup_id", "");
        last = json.optInt("last");

        String alpha = json.optString("transparency");
        if (!TextUtils.isEmpty(alpha)) {
            // A non-numeric string throws NumberFormatException out of parse.
            transparency = Float.parseFloat(alpha);
        }
    }
}

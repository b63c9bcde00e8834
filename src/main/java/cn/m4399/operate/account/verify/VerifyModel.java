/*
 * Holds one verification instruction parsed from server JSON: the target url, an ab_id, an
 * optional notice with its first button, and the message the caller supplies. parse maps the raw
 * type to one of the TYPE constants that the launcher switches on.
 */
package cn.m4399.operate.account.verify;

import android.support.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

public class VerifyModel {

    public static final int TYPE_DEFAULT = 1;
    public static final int TYPE_CAPTCHA = 2;
    public static final int TYPE_SMS = 3;
    public static final int TYPE_CONFIRM = 4;
    public static final int TYPE_ALERT = 5;
    protected int type;
    protected String url;
    protected String abId;
    protected String message;
    protected String content;
    protected String buttonText;
    protected String buttonFunc;

    public void parse(JSONObject json, String message) {
        this.message = message;
        url = json.optString("url");
        abId = json.optString("ab_id");
        // When config or its buttons are missing, content and the button fields keep their
        // previous values, which are null on a fresh object. Only the first button is read.
        JSONObject config = json.optJSONObject("config");
        if (config != null) {
            content = config.optString("content");
            JSONArray buttons = config.optJSONArray("buttons");
            if (buttons != null && buttons.length() > 0) {
                buttonText = buttons.optJSONObject(0).optString("name");
                buttonFunc = buttons.optJSONObject(0).optString("func");
            }
        }
        // optInt gives 0 for a missing type, so such input takes the url branch. For example, type
        // 0 with a url containing click-get.html becomes TYPE_SMS, type 3 becomes TYPE_ALERT, and
        // 7 falls back to TYPE_DEFAULT.
        int type = json.optInt("type");
        if (type == 0) {
            if (url.contains("click-get.html")) {
                this.type = TYPE_SMS;
            } else {
                this.type = TYPE_CAPTCHA;
            }
        } else if (type == 1) {
            this.type = TYPE_DEFAULT;
        } else if (type == 2) {
            this.type = TYPE_CONFIRM;
        } else if (type == 3) {
            this.type = TYPE_ALERT;
        } else {
            this.type = TYPE_DEFAULT;
        }
    }

    @Override
    @NonNull
    public String toString() {
        return "VerifyModel{" +
                "type=" + type +
                ", api='" + url + '\'' +
                ", abId='" + abId + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}

package cn.m4399.operate;

import org.json.JSONObject;

/**
 * A dialog button the server describes; only its name is shown.
 */
public class DialogButton {
    private String label = "";

    /**
     * @param json the button, or null when the server gave none; the label then stays empty
     */
    public DialogButton parse(JSONObject json) {
        if (json != null) {
            // optString gives "" for a missing "name" key.
            label = json.optString("name");
        }
        return this;
    }

    public String getLabel() {
        return label;
    }
}

/*
 * Holds a popup's title and its buttons parsed from JSON, keeping button order so the first parsed
 * button is the negative one and the second is the positive one; the text getters render a
 * button's text as HTML.
 */
package cn.m4399.operate;

import android.text.Html;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 弹窗的标题与按钮；第一个按钮在左（negative），第二个在右（positive）。
 */
public class BaseModel {
    public String title;
    private final List<CloseButtonInfo> buttons = new ArrayList<>();

    void parseFrom(JSONObject json) {
        title = json.optString("title");
        JSONArray array = json.optJSONArray("buttons");
        // A missing or non-array "buttons" skips the loop and leaves the list as it was; each call
        // appends, so buttons parsed earlier stay in front.
        for (int i = 0; array != null && i < array.length(); i++) {
            CloseButtonInfo button = new CloseButtonInfo();
            button.parseFrom(array.optJSONObject(i));
            buttons.add(button);
        }
    }

    public CloseButtonInfo negativeButton() {
        // With fewer buttons than the index asks for, null is returned, and the text getters pass
        // it on as null text.
        return buttons.size() > 0 ? buttons.get(0) : null;
    }

    public CloseButtonInfo positiveButton() {
        return buttons.size() > 1 ? buttons.get(1) : null;
    }

    public CharSequence getNegativeText() {
        return textOf(negativeButton());
    }

    public CharSequence getPositiveText() {
        return textOf(positiveButton());
    }

    private static CharSequence textOf(CloseButtonInfo button) {
        return button == null ? null : Html.fromHtml(button.text);
    }
}

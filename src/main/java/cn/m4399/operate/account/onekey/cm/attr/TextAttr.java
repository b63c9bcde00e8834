/*
 * Reads the login button label's side margins, text, size and color. CmAuthViewBuilder adds these
 * margins to the button's own.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.ResourceUtils;

/*
 * @description: 表示页面中的 "一键登录" 文本按钮的样式。
 */
final class TextAttr extends AttrParser {
    int marginLeft, marginRight;

    // 按钮文字相关
    String text;
    int textSize, textColor;

    @Override
    public boolean matchesId(int id) {
        return ResourceUtils.getIdByName("ct_account_login_text") == id;
    }

    @Override
    void applyAttribute(String attribute, String value, int resId) {
        switch (attribute) {
            case "layout_marginLeft":
                // 10 applies only to unparseable values. An absent attribute leaves 0, so only the
                // button's margins count.
                marginLeft = parseDipDimen(value, 10);
                break;
            case "layout_marginRight":
                marginRight = parseDipDimen(value, 10);
                break;

            case "text":
                // Inline text is kept, and a string reference is resolved, falling back to the
                // default label string if it fails.
                text = parseString(value, ResourceUtils.getStringId("ct_account_label_login_one_tap"));
                break;
            case "textSize":
                textSize = parseSpDimen(value, 16);
                break;
            case "textColor":
                // Falls back to opaque white.
                textColor = parseColor(value, 0xFFFFFFFF);
                break;
        }
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("$classname{");
        sb.append(", marginLeft=").append(marginLeft);
        sb.append(", marginRight=").append(marginRight);
        sb.append(", text='").append(text).append('\'');
        sb.append(", textColor=").append(textColor);
        sb.append('}');
        return sb.toString();
    }

}

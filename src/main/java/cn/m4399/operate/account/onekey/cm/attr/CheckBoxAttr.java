/*
 * Reads the privacy checkbox's size and the drawable names for its checked and unchecked states.
 * The selector named in the button attribute is opened with CheckBoxDrawables to find the image
 * for each state.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.ResourceUtils;

/*
 * @description: 表示页面中的 "运营商协议前的 CheckBox" 样式。
 */
final class CheckBoxAttr extends AttrParser {
    int width, height;
    String imgUnchecked;
    String imgChecked;

    @Override
    boolean matchesId(int id) {
        return ResourceUtils.getIdByName("ct_auth_privacy_checkbox") == id;
    }

    @Override
    void applyAttribute(String attribute, String value, int resId) {
        switch (attribute) {
            case "layout_width":
                // 14 applies only when the value cannot be parsed, and an absent attribute leaves
                // the field at 0.
                width = parseDipDimen(value, 14);
                break;
            case "layout_height":
                height = parseDipDimen(value, 14);
                break;
            case "button":
                // A fresh reader for each button attribute. If the selector cannot be read, both
                // names fall back to the two defaults given here.
                CheckBoxDrawables checkBoxes = new CheckBoxDrawables();
                checkBoxes.loadDrawables(resId,
                        "ct_account_auth_privacy_uncheck", "ct_account_auth_privacy_checked");
                imgUnchecked = checkBoxes.uncheckedDrawable;
                imgChecked = checkBoxes.checkedDrawable;
                break;
        }
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PrivacyCheckBox{");
        sb.append("width=").append(width);
        sb.append(", height=").append(height);
        sb.append(", imgUnchecked='").append(imgUnchecked).append('\'');
        sb.append(", imgChecked='").append(imgChecked).append('\'');
        sb.append('}');
        return sb.toString();
    }

}

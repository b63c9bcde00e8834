/*
 * Reads the text size and color of the phone number view. Its top margin is not taken from XML but
 * fixed at a quarter of the screen height in dp.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.ResourceUtils;

/*
 * @description: 表示页面中的 "手机号" TextView 样式。
 */
final class PhoneAttr extends AttrParser {
    /**
     * Set when the object is created from the static screen height: 640 dp gives 160.
     */
    final int marginTop = screenHeightDp >> 2;

    int textSize, textColor;

    @Override
    public boolean matchesId(int id) {
        return ResourceUtils.getIdByName("ct_account_insensitive_phone") == id;
    }

    @Override
    void applyAttribute(String attribute, String value, int resId) {
        switch (attribute) {
            case "textSize":
                // 20 applies only to unparseable values, and an absent attribute leaves 0.
                textSize = parseSpDimen(value, 20);
                break;
            case "textColor":
                textColor = parseColor(value, 0xFF000000);
                break;
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "$classname{" +
                "textSize=" + textSize +
                ", textColor=" + textColor +
                ", marginTop=" + marginTop +
                '}';
    }

}

/*
 * Reads the one-tap login button's height, margins and background from its layout tag. Dimensions
 * become dp ints, and the background is kept as a resource entry name.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.ResourceUtils;

/*
 * @description: 表示页面中的 "一键登录" 按钮布局。
 */
class ButtonAttr extends AttrParser {
    int height, marginTop, marginLeft, marginRight;

    // 按钮背景
    String background;

    @Override
    public boolean matchesId(int id) {
        return ResourceUtils.getIdByName("ct_account_login_btn") == id;
    }

    @Override
    void applyAttribute(String attribute, String value, int resId) {
        switch (attribute) {
            case "layout_height":
                height = parseDipDimen(value, 42);
                break;
            case "background":
                // resId is the referenced drawable. An inline value gives 0, the name lookup
                // fails, and the default selector name is used.
                background = getResourceName(resId,
                        "ct_account_auth_login_btn_selector");
                break;

            case "layout_marginTop":
                int defMargin = ResourceUtils.getDimenPixelOffset(
                        ResourceUtils.getDimenId("ct_margin_top_app_logo"));
                // The parsed margin is pushed down by a quarter of the screen plus 48: a 20 dip
                // margin on a 640 dp screen gives 20 + 160 + 48 = 228.
                marginTop = parseDipDimen(value, defMargin) + (screenHeightDp >> 2) + 48;
                break;
            case "layout_marginLeft":
                marginLeft = parseDipDimen(value, 20);
                break;
            case "layout_marginRight":
                marginRight = parseDipDimen(value, 20);
                break;
        }

        // Runs after every attribute, so until layout_marginTop is seen the margin holds 84 plus a
        // quarter screen, for example 84 + 160 = 244 on a 640 dp screen. A later layout_marginTop
        // overwrites it.
        if (marginTop == 0) {
            // 默认放在手机号下方
            marginTop = 84 + (screenHeightDp >> 2);
        }
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("$classname{");
        sb.append("height=").append(height);
        sb.append(", marginTop=").append(marginTop);
        sb.append(", marginLeft=").append(marginLeft);
        sb.append(", marginRight=").append(marginRight);
        sb.append(", background='").append(background).append('\'');
        sb.append('}');
        return sb.toString();
    }
}

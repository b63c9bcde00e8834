/*
 * Reads the loading image resource id from the src attribute of the loading view's tag, and falls
 * back to a bundled drawable.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import cn.m4399.operate.support.ResourceUtils;

/*
 * @description: 运营商提供的运行进度提醒
 */
class LoadingAttr extends AttrParser {

    // 异步过程中使用的图片
    int iconRes;

    @Override
    boolean matchesId(int id) {
        return ResourceUtils.getIdByName("ct_account_login_loading") == id;
    }

    @Override
    void applyAttribute(String attribute, String value, int resId) {
        switch (attribute) {
            case "src":
                iconRes = resId;
                break;
        }

        // Checked after every attribute, so the fallback is set once any attribute is seen, and a
        // later src replaces it. An inline src (resId 0) keeps the fallback.
        if (iconRes == 0) {
            iconRes = ResourceUtils.getDrawableId("ct_account_login_loading_icon");
        }
    }
}

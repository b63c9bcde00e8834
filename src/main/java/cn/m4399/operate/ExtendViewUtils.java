/*
 * Attaches the click listeners of ActionItem entries to the matching child views of a container,
 * making each bound view focusable and clickable.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.support.ResourceUtils;

public class ExtendViewUtils {
    /**
     * Finds the container by resource name and ignores whether any binding happened.
     */
    public static void bindExtendViews(Activity activity, ButtonConfig.ActionItem[] buttons) {
        ViewGroup extendView = activity.findViewById(ResourceUtils.getIdByName("ct_account_extend_view_container"));

        bindViews(extendView, buttons);
    }

    /**
     * Returns false only when the owner is null or the array is null or empty; otherwise it
     * returns true even if no view was bound.
     */
    public static boolean bindViews(ViewGroup owner, ButtonConfig.ActionItem[] buttons) {
        if (owner == null || buttons == null || buttons.length <= 0) {
            return false;
        }

        // 找到 view 并绑定事件
        for (ButtonConfig.ActionItem btn : buttons) {
            View view = owner.findViewById(btn.id);
            // Items whose id matches no view, or that have no listener, are skipped without error.
            if (view == null || btn.listener == null) {
                continue;
            }

            view.setFocusable(true);
            view.setClickable(true);
            view.setOnClickListener(btn.listener);
        }

        return true;
    }

}

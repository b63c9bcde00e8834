package cn.m4399.operate.component;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.app.NavigationBar;

/**
 * Web page in a dialog over the whole screen, with a navigation bar showing the params title.
 */
public class HtmlFullScreenDialog extends HtmlDialog {

    public HtmlFullScreenDialog(@NonNull Activity activity, String url, Params params) {
        // The layout, full width and fullscreen theme set here replace any the caller set on
        // params.
        super(activity, url, NavigationBar.MODE_DEFAULT, params
                .setLayoutRes(ResourceUtils.getLayoutId("m4399_ope_support_fragment_html"))
                .setWidthRes(ViewGroup.LayoutParams.MATCH_PARENT)
                .setThemeRes(android.R.style.Theme_Black_NoTitleBar_Fullscreen));
        // Makes getOwnerActivity give this activity.
        setOwnerActivity(activity);
    }
}

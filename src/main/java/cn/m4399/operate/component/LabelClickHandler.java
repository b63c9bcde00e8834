package cn.m4399.operate.component;

import android.app.Activity;

import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * Handles a tap on a label (a link) of a dialog's text: the link opens as a full-screen web page.
 */
public class LabelClickHandler {

    /**
     * host is used only for the log line.
     */
    public static void handle(Activity activity, Object host, String label) {
        Logger.debugFormat("Label of %s clicked: %s", host, label);
        // Every label, null included, becomes the page url.
        HtmlFragment.newBuilder()
                .fragment(HtmlFullScreenFragment.class)
                .url(label)
                .start(activity, OperateActivity.class);
    }
}

package cn.m4399.operate.component;

import android.app.Activity;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

/**
 * A tapped label of a banner's text.
 */
public class BannerContent {
    private static final String CUSTOM_CLICK = "customonclick:";

    /**
     * A "customonclick:" label closes the banner and goes to the callback; any other label opens
     * as a page.
     */
    public static void show(Activity activity, BannerView banner, String label, ResultCallback<Void> callback) {
        // A null label is not a custom click and opens as a page.
        if (label != null && label.startsWith(CUSTOM_CLICK)) {
            banner.dismiss();
            // The callback gets OK only; the text after the prefix is not passed on.
            callback.onResult(AlResult.OK);
        } else {
            LabelClickHandler.handle(activity, banner, label);
        }
    }
}

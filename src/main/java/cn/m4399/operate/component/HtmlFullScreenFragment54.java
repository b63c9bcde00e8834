package cn.m4399.operate.component;

import android.app.Activity;

import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.support.app.HtmlFragment;

import org.json.JSONObject;

/**
 * Full-screen page of the "54" customer service; it also opens that service.
 */
public class HtmlFullScreenFragment54 extends HtmlFullScreenFragment {
    /**
     * The orientation the customer service page asks for ("port" or "land"); null keeps the
     * game's own.
     */
    public static String orientation;

    /**
     * A builder whose page is this fragment unless another one is set.
     */
    public static Builder newBuilder() {
        // The builder names this class; show replaces it with CustomerServiceFragment54.
        return HtmlFragment.newBuilder().fragment(HtmlFullScreenFragment54.class);
    }

    /**
     * Opens the customer service at url; the config may name the page's "orientation".
     */
    public void show(Activity activity, String url, JSONObject config) {
        // Static, so the last show sets the orientation for every page that reads it; an absent
        // key gives null.
        orientation = config == null ? null : config.optString("orientation", null);
        // Hosted by OperateActivity like the other full-screen pages.
        newBuilder().fragment(CustomerServiceFragment54.class).url(url).start(activity, OperateActivity.class);
    }
}

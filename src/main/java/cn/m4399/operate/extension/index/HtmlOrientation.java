package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * Web pages opened full screen in the orientation asked for: the game box fallbacks and the
 * inner links of actions.
 */
public class HtmlOrientation {

    /**
     * Opens url in the game's orientation; key names the kind of page in the log.
     */
    public static void showDialog(Activity activity, CharSequence title, String url, String key) {
        Logger.debugFormat("Open %s: %s", key, url);
        // A null title is passed on as null, never as the text "null".
        open(activity, title == null ? null : title.toString(), url, null);
    }

    /**
     * @param orientation "landscape" or "portrait"; any other value keeps the game's orientation
     */
    public static void open(Activity activity, String title, String url, String orientation) {
        // The game's configured orientation is the default when no known value is asked for.
        int screen = OperateCenter.getInstance().getConfig().getOrientation();
        // Comparing from the literal side makes a null orientation keep the default.
        if ("landscape".equals(orientation)) {
            // The sensor variants allow either landscape direction as the device turns.
            screen = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        } else if ("portrait".equals(orientation)) {
            // The sensor variant allows either portrait direction as the device turns.
            screen = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        }
        HtmlFragment.newBuilder()
                .fragment(HtmlFullScreenFragment.class)
                .title(title)
                .url(url)
                .setOrientation(screen)
                .start(activity, OperateActivity.class);
    }
}

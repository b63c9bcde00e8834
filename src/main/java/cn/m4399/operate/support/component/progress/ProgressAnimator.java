/*
 * Fills an ImageView with an animated CircularProgressDrawable, by default in the named progress
 * color at the large size.
 */
package cn.m4399.operate.support.component.progress;

import android.support.v4.widget.CircularProgressDrawable;
import android.widget.ImageView;

import cn.m4399.operate.support.ResourceUtils;

/**
 * Turns an ImageView into a spinning circular progress indicator.
 */
public class ProgressAnimator {

    public static void start(ImageView view) {
        start(view, ResourceUtils.getColor("m4399_color_progress"), CircularProgressDrawable.LARGE);
    }

    /**
     * @param size CircularProgressDrawable.LARGE (0) or DEFAULT (1)
     */
    public static void start(ImageView view, int color, int size) {
        CircularProgressDrawable drawable = new CircularProgressDrawable(view.getContext());
        drawable.setStyle(size);
        drawable.setColorSchemeColors(color);
        view.setImageDrawable(drawable);
        // Started only after being set on the view; the animation repeats until the drawable is
        // stopped or replaced.
        drawable.start();
    }
}

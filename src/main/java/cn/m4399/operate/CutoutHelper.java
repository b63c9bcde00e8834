/*
 * Handles display cutouts on Android P and later. Two methods hand fullscreen cutout setup for an
 * activity or a dialog to DisplayCutoutHelper, and one sets short-edges cutout mode on given
 * layout params. fetchCutoutWidth switches the window to short-edges mode and posts to the decor
 * view so the insets are read later. It then reports the size of the first cutout rectangle
 * through the callback, as OK with the size or as BAD with 0.
 */
package cn.m4399.operate;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.DisplayCutoutHelper;

import java.util.List;

@TargetApi(Build.VERSION_CODES.P)
class CutoutHelper {

    void applyFullscreen(Activity activity) {
        DisplayCutoutHelper.applyCutout(activity);
    }

    void applyFullscreenDialog(Dialog dialog) {
        DisplayCutoutHelper.applyCutoutToDialog(dialog);
    }

    /**
     * This only changes the params object; the window is affected once these params are applied to
     * it.
     */
    void enableCutoutMode(android.view.WindowManager.LayoutParams p) {
        p.layoutInDisplayCutoutMode =
                android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    void fetchCutoutWidth(Activity activity, final ResultCallback<Integer> callback) {
        final Window window = activity.getWindow();
        final android.view.WindowManager.LayoutParams attributes = window.getAttributes();
        // The previous mode is saved so it can be put back after a successful measurement.
        final int cutoutMode = attributes.layoutInDisplayCutoutMode;

        // Force to enable cutout mode.
        attributes.layoutInDisplayCutoutMode =
                android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(attributes);
        if (window != null) {
            final View decorView = window.getDecorView();
            // Posting defers the read until the view is attached and laid out, because
            // getRootWindowInsets returns null before that.
            decorView.post(new Runnable() {
                @TargetApi(Build.VERSION_CODES.P)
                @Override
                public void run() {
                    WindowInsets wi = decorView.getRootWindowInsets();
                    if (wi != null) {
                        final DisplayCutout displayCutout = wi.getDisplayCutout();
                        if (displayCutout != null) {
                            List<Rect> rect = displayCutout.getBoundingRects();
                            int cutoutWidth;
                            // Portrait measures the horizontal extent and landscape the vertical
                            // one. For example, a rect with left 400 and right 680 gives 280 in
                            // portrait.
                            if (OperateCenter.getInstance().getConfig().isPortrait()) {
                                cutoutWidth = rect.get(0).right - rect.get(0).left;
                            } else {
                                cutoutWidth = rect.get(0).bottom - rect.get(0).top;
                            }
                            callback.onResult(new AlResult<Integer>(AlResult.OK, cutoutWidth));

                            // Restore
                            attributes.layoutInDisplayCutoutMode = cutoutMode;
                            window.setAttributes(attributes);
                            return;
                        }
                    }
                    // Reached when the insets or the cutout are null; the reported size is then 0.
                    callback.onResult(new AlResult<Integer>(AlResult.BAD, 0));
                }
            });
        } else {
            callback.onResult(new AlResult<Integer>(AlResult.BAD, 0));
        }
    }
}

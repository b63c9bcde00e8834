/*
 * Lets an activity or dialog window draw into the display cutout area on Android P and later, but
 * only when the window's theme enables a boolean attribute checked by hasCutoutAttr. Both public
 * entry points take the orientation from an activity through isPortrait and pass the window to
 * setCutoutMode. That method switches the layout mode to short edges and then, depending on
 * orientation, either sets the full-screen layout flags or clears them.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.support.PackageUtils;

public class DisplayCutoutHelper {

    public static void applyCutout(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setCutoutMode(activity.getWindow(), isPortrait(activity));
        }
    }

    /**
     * Orientation is taken from the dialog's owner activity, not from the dialog itself.
     */
    public static void applyCutoutToDialog(Dialog dialog) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Activity activity = dialog.getOwnerActivity();
            setCutoutMode(dialog.getWindow(), isPortrait(activity));
        }
    }

    private static void setCutoutMode(Window window, boolean isPortrait) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && window != null) {
            if (hasCutoutAttr(window)) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
                View decorView = window.getDecorView();
                // Portrait replaces every system UI flag with layout-stable plus
                // layout-fullscreen, so content lays out behind the status bar. Landscape clears
                // only those two bits and keeps any others already set.
                if (isPortrait) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                } else {
                    decorView.setSystemUiVisibility(
                            decorView.getSystemUiVisibility() & ~
                                    (View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN));

                }
            }
        }
    }

    /**
     * Reads one attribute from the window's theme. It returns true only if that attribute holds a
     * boolean true; any value that is not a boolean gives false.
     */
    private static boolean hasCutoutAttr(Window window) {
        TypedValue val2 = new TypedValue();
        TypedValue val = val2;
        TypedArray array = window.getContext().getTheme().obtainStyledAttributes(new int[]{
                16843277
        });
        array.getValue(0, val);
        if (val2.type == TypedValue.TYPE_INT_BOOLEAN) {
            return val.data != 0;
        }
        return false;
    }

    /**
     * Treats 0 and 180 degree rotations as portrait, and also any activity that requests portrait
     * whatever its rotation. For example, a 90 degree rotation with a requested portrait
     * orientation still gives true. An activity that is no longer alive gives false.
     */
    public static boolean isPortrait(Activity activity) {
        if (PackageUtils.isActivityAlive(activity)) {
            int rotation;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                rotation = activity.getDisplay().getRotation();
            } else {
                rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            }
            return rotation == Surface.ROTATION_0 ||
                    rotation == Surface.ROTATION_180 ||
                    activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else {
            return false;
        }
    }

}

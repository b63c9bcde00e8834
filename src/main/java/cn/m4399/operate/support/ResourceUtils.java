/*
 * Resolves resource ids by name and type against the host app's package, then reads strings,
 * colors, drawables and dimensions through the application context that OperateSdk supplies. The
 * by-name readers first look up the id through getIdentifier and then call the matching by-id
 * reader. The class also converts between dp and pixels using the current display metrics.
 */
package cn.m4399.operate.support;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Looks up the SDK's resources by name on the host's context, since an SDK merged into a game
 * cannot rely on its own R. An unknown name yields 0.
 */
public class ResourceUtils {

    private static Context context() {
        return OperateSdk.getAppContext();
    }

    private static int getIdentifier(String name, String type) {
        Context context = context();
        // Uses the host's package name, so the SDK's resources must be merged into the host app
        // under these names.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getIdByName(String name) {
        return getIdentifier(name, "id");
    }

    public static int getLayoutId(String name) {
        return getIdentifier(name, "layout");
    }

    public static int getStringId(String name) {
        return getIdentifier(name, "string");
    }

    public static int getColorId(String name) {
        return getIdentifier(name, "color");
    }

    public static int getDrawableId(String name) {
        return getIdentifier(name, "drawable");
    }

    public static int getDimenId(String name) {
        return getIdentifier(name, "dimen");
    }

    public static int getStyleId(String name) {
        return getIdentifier(name, "style");
    }

    public static int getAnimId(String name) {
        return getIdentifier(name, "anim");
    }

    public static Resources getResources2() {
        return context().getResources();
    }

    public static String getString3(int resId) {
        return context().getString(resId);
    }

    public static CharSequence getText(int resId) {
        return context().getText(resId);
    }

    public static String findString(String name) {
        // An unknown name gives id 0, which getString rejects with Resources.NotFoundException
        // instead of returning null.
        return getString3(getStringId(name));
    }

    public static String getFormattedString(int resId, Object... args) {
        return context().getString(resId, args);
    }

    public static String getFormattedStringByName(String name, Object... args) {
        return getFormattedString(getStringId(name), args);
    }

    public static int getColor2(int resId) {
        // ContextCompat uses the theme-aware lookup on API 23 and above and the older lookup below
        // it.
        return ContextCompat.getColor(context(), resId);
    }

    public static int getColor(String name) {
        return getColor2(getColorId(name));
    }

    public static Drawable getDrawable2(int resId) {
        return ContextCompat.getDrawable(context(), resId);
    }

    public static int getDimenPixelOffset(int resId) {
        return getResources2().getDimensionPixelOffset(resId);
    }

    public static int dpToPx(float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 2 dp at density 2.75 is 5.5
        // px, which gives 6.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources2().getDisplayMetrics()) + 0.5F);
    }

    public static int pxToDp(float px) {
        // Uses the same rounding in reverse: 100 px at density 3 is 33.3 dp, which gives 33.
        return (int) (px / getResources2().getDisplayMetrics().density + 0.5F);
    }

    public static int getScreenWidth() {
        // Display metrics follow the current orientation, so width and height swap when the screen
        // rotates.
        return getResources2().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return getResources2().getDisplayMetrics().heightPixels;
    }
}

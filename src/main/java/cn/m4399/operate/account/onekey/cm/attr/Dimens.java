/*
 * Converts between pixels and dp or sp using the density or scaledDensity from the SDK's display
 * metrics. The float overloads round to the nearest value by adding 0.5 before the int cast, so
 * dpToPx(10f) at density 2.75 gives 27.5 + 0.5, cast to 28. The int overloads truncate the
 * applyDimension result instead.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.util.TypedValue;

import cn.m4399.operate.support.ResourceUtils;

public class Dimens {
    public static int pxToDp(float pxValue) {
        final float scale = ResourceUtils.getResources2().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    public static int dpToPx(float dpValue) {
        final float scale = ResourceUtils.getResources2().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int pxToSp(float pxValue) {
        final float scale = ResourceUtils.getResources2().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / scale + 0.5f);
    }

    public static int spToPx(float spValue) {
        final float scale = ResourceUtils.getResources2().getDisplayMetrics().scaledDensity;
        return (int) (spValue * scale + 0.5f);
    }

    /**
     * @param dp valu of dp
     * @return value of px
     */
    static int dpToPx(int dp) {
        // Inside this package, a call with an int argument picks this overload, which truncates.
        // Outside the package, the public float overload is chosen, and it rounds.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                ResourceUtils.getResources2().getDisplayMetrics());
    }

    static int spToPx(int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                ResourceUtils.getResources2().getDisplayMetrics());
    }
}

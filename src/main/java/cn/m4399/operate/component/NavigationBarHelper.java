/*
 * Estimates how much screen the system navigation bar takes from an activity and whether the bar
 * is hidden. A static navHidden flag, once read as true from the window's or decor view's UI
 * visibility flags, stays true and serves as the fallback when no navigation bar background view
 * exists. getNavBarHeight returns 0 when the bar does not overlap the content (unless usably is
 * set) or a global setting hides it, and otherwise returns the system navigation_bar_height
 * dimension.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.NotchHelper;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.DeviceInfo;

public class NavigationBarHelper {

    /**
     * Sticky: once set true it is never recomputed or reset.
     */
    private static boolean navHidden = false;

    // Reads the hide-navigation flag from the window and its decor view until it is seen once
    public static void refreshNavigationState(Context context) {
        if (navHidden) return;

        // The context must be an Activity, or this cast throws.
        Activity activity = (Activity) context;
        Window window = activity.getWindow();
        View decorView = window.getDecorView();
        int visibility = decorView.getSystemUiVisibility();
        WindowManager.LayoutParams localLayoutParams = window.getAttributes();
        int flag = localLayoutParams.systemUiVisibility | visibility;
        navHidden = (flag & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
    }

    /**
     * With usably true the overlap check is skipped, and the height is returned whenever a bar
     * exists and no setting hides it.
     */
    public static int getNavBarHeight(boolean usably, Context context) {
        if (!usably && !isNavBarOverlapped(context)) return 0;
        if (isHiddenBySetting(context)) return 0;

        return getNavBarHeight((Activity) context);
    }

    public static boolean isNavigationHidden() {
        if (!navHidden) {
            refreshNavigationState(OperateSession.getInstance().getActivity());
        }
        return navHidden;
    }

    private static int getNavBarHeight(Activity activity) {
        int navHeight = 0;
        if (hasNavigationBar(activity)) {
            int resourceId = activity.getResources().getIdentifier(
                    "navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                navHeight = activity.getResources().getDimensionPixelSize(resourceId);
            }
        }

        return navHeight;
    }

    public static boolean hasNavigationBar(Activity activity) {
        // A nonzero status bar height from NotchHelper is taken as proof of a navigation bar,
        // without looking at any view.
        int statusBarHeight = NotchHelper.getStatusBarHeight();
        if (statusBarHeight != 0) {
            return true;
        }

        View navigationView = null;
        if (Build.VERSION.SDK_INT >= 21) {
            navigationView = activity.findViewById(android.R.id.navigationBarBackground);
        }
        // Before API 21, or when the background view is absent, the answer falls back to the
        // cached hidden flag.
        if (navigationView == null) {
            return navHidden;
        } else {
            int navVis = navigationView.getVisibility();
            return ((navVis != View.GONE) && (navVis != View.INVISIBLE));
        }

    }

    private static boolean isHiddenBySetting(Context context) {
        // Before API 17 no global setting is read, so the bar is never treated as hidden by a
        // setting; any nonzero value under the brand's key counts as hidden.
        int hide = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                Settings.Global.getInt(context.getContentResolver(), getVisibilityKey(), 0) : 0;
        return hide != 0;
    }

    /**
     * @return The corresponding setting visibility key under
     *      the definition of {@link Settings.Global}.
     */
    private static String getVisibilityKey() {
        String brand = Build.BRAND;
        // An empty brand, like any brand not matched below, uses the default key.
        if (TextUtils.isEmpty(brand)) return  "navigationbar_is_min";

        if (brand.equalsIgnoreCase("HUAWEI")) {
            return "navigationbar_is_min";
        }
        if (brand.equalsIgnoreCase("XIAOMI")) {
            return "force_fsg_nav_bar";
        }
        if (brand.equalsIgnoreCase("VIVO")) {
            return "navigation_gesture_on";
        }
        if (brand.equalsIgnoreCase("OPPO")) {
            return "navigation_gesture_on";
        }

        return "navigationbar_is_min";
    }

    private static boolean isNavBarOverlapped(Context context) {
        if (DeviceInfo.SDK_INT >= 17) {
            WindowManager windowManager = (WindowManager) context.getSystemService(
                    Context.WINDOW_SERVICE);
            int screenWidth = windowManager.getDefaultDisplay().getWidth();
            // The actual usable height of the screen, not include of the height of the navigation bar
            int screenHeight = windowManager.getDefaultDisplay().getHeight();

            Activity activity = (Activity) context;
            boolean portrait = OperateCenter.getInstance().getConfig().isPortrait()
                    || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            // The Height of status bar
            int statusHeight = NotchHelper.readStatusBarHeight(context);

            // The real size of the display, including the system navigation bar.
            // 横屏切换布局时，在竖屏下判断显示区最大高度包括被 navigation 遮挡的高度，在横屏下判断可显示区最大宽度
            // 是否包括被 navigation 遮挡的宽度，以此判断是否被 navigation 覆盖
            Point point = new Point();
            windowManager.getDefaultDisplay().getRealSize(point);
            // Example in portrait: a real height of 2340, a display height of 2208 and a status
            // bar of 80 give 2340 > 2288, so the bar counts as overlapping; landscape compares
            // widths the same way.
            return portrait
                    ? point.y > screenHeight + statusHeight
                    : point.x > screenWidth + statusHeight;
        }
        return false;
    }
}

/*
 * Adds top space for a display cutout to SDK screens and dialogs, but only on Android P or later
 * and when the config enables notch compatibility. initStatusBar must run first with a live
 * session activity. It asks CutoutHelper for a height and stores it in statusBarHeight, which only
 * acts as a switch: applyToWindow does nothing while it is 0. The space actually applied comes
 * from readStatusBarHeight, the system status_bar_height dimension, cached after the first read.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.m4399.operate.component.NavigationBarHelper;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.DisplayCutoutHelper;

public class NotchHelper {

    /**
     * Null below Android P, which turns every adjust and apply call into a no-op.
     */
    private static final CutoutHelper impl = createImpl();

    /**
     * Set by the callback in initStatusBar; stays 0 if the fetch fails.
     */
    private static int statusBarHeight = 0;
    /**
     * Cache for readStatusBarHeight; 0 means not yet read, so a dimension of 0 is read again on
     * every call.
     */
    private static int cachedStatusBarHeight = 0;

    public static int getStatusBarHeight() {
        return statusBarHeight;
    }

    public static void adjustActivity(Activity activity) {
        if (isSupported())
            impl.applyFullscreen(activity);
    }

    public static void adjustDialog(Dialog dialog) {
        if (isSupported())
            impl.applyFullscreenDialog(dialog);
    }

    public static void adjustLayoutParams(WindowManager.LayoutParams params) {
        if (isSupported())
            impl.enableCutoutMode(params);
    }

    private static CutoutHelper createImpl() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? new CutoutHelper() : null;
    }

    private static boolean isNotchCompatEnabled() {
        return OperateCenter.getInstance().getConfig().compatNotch();
    }

    public static void applyToActivity(Activity activity) {
        // Only portrait orientation gets the offset.
        if (DisplayCutoutHelper.isPortrait(activity))
            applyToWindow(activity.getWindow());
    }

    public static void applyToDialog(Dialog dialog) {
        if (DisplayCutoutHelper.isPortrait(dialog.getOwnerActivity()))
            applyToWindow(dialog.getWindow());
    }

    private static void applyToWindow(Window window) {
        if (isSupported() && statusBarHeight != 0) {
            View contentView = window.findViewById(android.R.id.content);

            // The margin is applied to the navigation bar,
            // or else to the webview and the webview error view.
            View navBar = contentView.findViewById(ResourceUtils.getIdByName("m4399_navigation_bar"));
            if (navBar != null) {
                applyToView(navBar, window);
            } else {
                View webviewContainer = contentView.findViewById(ResourceUtils.getIdByName("m4399_webview_parent"));
                View webviewErrorView = contentView.findViewById(ResourceUtils.getIdByName("m4399_webview_stub_error_view"));
                if (webviewContainer != null)
                    applyToView(webviewContainer, window);
                if (webviewErrorView != null)
                    applyToView(webviewErrorView, window);
            }
        }
    }

    /**
     * Views in a LinearLayout get a top margin. Views in a FrameLayout instead grow by the status
     * bar height and pad their content down by it: at a density where 56 dp is 168 px and the
     * status bar is 72 px, the view becomes 240 px tall with 72 px top padding. Other layout param
     * types are left unchanged.
     */
    private static void applyToView(View view, Window window) {
        // Apply margin by layout params.
        if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
            // setMargins replaces all four margins, so left, right and bottom become 0.
            layoutParams.setMargins(0, readStatusBarHeight(window.getContext()), 0, 0);
            view.setLayoutParams(layoutParams);
        } else if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
            layoutParams.height = ResourceUtils.dpToPx(56.0F)
                    + readStatusBarHeight(window.getContext());
            view.setLayoutParams(layoutParams);
            view.setPadding(0, readStatusBarHeight(window.getContext()), 0, 0);
        }
    }

    /**
     * Returns the framework status_bar_height dimension in pixels, read once and then served from
     * the cache.
     */
    public static int readStatusBarHeight(Context context) {
        if (cachedStatusBarHeight != 0) return cachedStatusBarHeight;
        Resources res = context.getResources();
        return cachedStatusBarHeight = res.getDimensionPixelSize(
                res.getIdentifier("status_bar_height", "dimen", "android"));
    }

    private static boolean isSupported() {
        // Needs both a P-or-later device and the config flag; the flag is read on every call, so a
        // config change takes effect at once.
        return impl != null && isNotchCompatEnabled();
    }

    private void fetchStatusBarHeight(Activity activity, ResultCallback<Integer> callback) {
        if (impl != null) {
            impl.fetchCutoutWidth(activity, callback);
        } else {
            // Below Android P the callback is answered at once with a BAD result and 0, so
            // statusBarHeight stays 0.
            callback.onResult(new AlResult<>(AlResult.BAD, 0));
        }
    }

    public void initStatusBar() {
        final Activity activity = OperateSession.getInstance().getActivity();
        if (PackageUtils.isActivityAlive(activity)) {
            // Fetch the status bar height once
            if (isNotchCompatEnabled() && statusBarHeight == 0) {
                fetchStatusBarHeight(activity, new ResultCallback<Integer>() {
                    @Override
                    public void onResult(AlResult<Integer> result) {
                        if (result.success())
                            statusBarHeight = result.data();
                    }
                });
            }

            // Called whatever the notch settings are; its result is not used here.
            NavigationBarHelper.hasNavigationBar(activity);
        }
    }
}

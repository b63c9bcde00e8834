/*
 * Reads this app's own package record from PackageManager and derives two things from it: a
 * display label and a "package&version" tag. Every lookup goes through getPackageInfo2. That
 * method turns a missing-package error into null, and the callers turn null into "" or null
 * instead of throwing.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Get the app info.
 */
public class AppInfo {

    /**
     * Looks up the calling context's own package with flags 0. It prints and absorbs
     * NameNotFoundException, so callers must handle a null result.
     */
    private static PackageInfo getPackageInfo2(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(
                context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo;
    }

    private static String getPackageName(Context context) {
        PackageInfo packageInfo = getPackageInfo2(context);
        return packageInfo == null ? "" : packageInfo.packageName;
    }

    /**
     * Tries the PackageManager label first and falls back to the label resource of the package
     * info. Any exception, including one from the String cast, is printed, and the label found so
     * far is returned; that may be null.
     */
    public static String getAppLabel(Context context) {
        String label = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                    getPackageName(context), 0);
            label = (String) packageManager.getApplicationLabel(applicationInfo);
            if (label != null) {
                return label;
            }

            final PackageInfo packageInfo = getPackageInfo2(context);
            if (packageInfo == null) {
                return null;
            }

            // This fallback is reached only when getApplicationLabel returned null.
            final int labelRes = packageInfo.applicationInfo.labelRes;
            label = context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return label;
    }

    public static String getVersionTag(Context context) {
        try {
            final PackageInfo packageInfo = getPackageInfo2(context);
            if (packageInfo == null) {
                return "";
            }

            // The result has the form "<packageName>&<versionName>", for example "a.b&1.0".
            return getPackageName(context) + '&' + packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }
}

/*
 * Static checks of the device and app environment: whether given packages are installed, whether
 * an intent or action resolves to an activity, whether an activity is still running, whether a
 * network is active and whether runtime permissions are granted. The resolve, network and
 * permission checks use OperateSdk's application context, so it must be set first.
 */
package cn.m4399.operate.support;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

public class PackageUtils {
    /**
     * Package names checked by the is...Installed helpers below.
     */
    public static final String GAME_CENTER_PACKAGE = "com.m4399.gamecenter";
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    public static final String HYKB_PACKAGE = "com.xmcy.hykb";
    public static final String WEIBO_PACKAGE = "com.sina.weibo";

    public static boolean isGameCenterInstalled() {
        return isPackageInstalled(GAME_CENTER_PACKAGE);
    }

    public static boolean isQqInstalled() {
        return isPackageInstalled(QQ_PACKAGE);
    }

    public static boolean isWeChatInstalled() {
        return isPackageInstalled(WECHAT_PACKAGE);
    }

    public static boolean isWeiboInstalled() {
        return isPackageInstalled(WEIBO_PACKAGE);
    }

    public static boolean isHykbInstalled() {
        return isPackageInstalled(HYKB_PACKAGE);
    }

    private static boolean isPackageInstalled(String pkg) {
        // A package counts as installed when AppUtils.getAppInfo returns non-null for it.
        Object apps = AppUtils.getAppInfo(pkg);

        return apps != null;
    }

    public static boolean canResolve(Intent intent) {
        PackageManager pm = OperateSdk.getAppContext().getPackageManager();

        // True when at least one activity can handle the intent.
        return intent.resolveActivity(pm) != null;
    }

    public static boolean canResolveAction(String action) {
        // A null or empty action returns false without querying the package manager.
        if (!TextUtils.isEmpty(action)) {
            return PackageUtils.canResolve(new Intent(action));
        }

        return false;
    }

    public static boolean canResolveActionInPackage(String action, String pkg) {
        if (!TextUtils.isEmpty(action)) {
            Intent intent = new Intent(action);
            // setPackage limits resolution to activities in that package.
            intent.setPackage(pkg);

            return PackageUtils.canResolve(intent);
        }

        return false;
    }

    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing();
    }

    public static boolean isContextAlive(Context context) {
        // Only an Activity can be judged; any other context, including the application context,
        // gives false.
        if (context instanceof Activity) {
            return !((Activity) context).isFinishing();
        }

        return false;
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager =
                (ConnectivityManager) OperateSdk.getAppContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager == null) {
            return false;
        }

        // No active network gives null, reported as unavailable.
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isAvailable());
    }

    public static boolean hasPermissions(String... permissions) {
        // Below API 23 permissions are granted at install time, so true is returned without
        // checking; an empty list also gives true, and the loop stops at the first denied
        // permission.
        if (isRuntimePermissionNeeded()) {
            for (String perm : permissions) {
                if (ActivityCompat.checkSelfPermission(OperateSdk.getAppContext(), perm)
                        == PackageManager.PERMISSION_DENIED) {
                    return false;
                }
            }
        }

        return true;
    }

    @SuppressLint("AnnotateVersionCheck")
    private static boolean isRuntimePermissionNeeded() {
        return Build.VERSION.SDK_INT >= 23;
    }
}

/*
 * Static helpers over the SDK's application context and PackageManager. They cover package lookups
 * that turn a missing package into null, "" or 0, and the version names and codes of the host and
 * the game centre. They also compare version names as numbers, hand an APK to the system installer
 * and end the process from the main looper.
 */
package cn.m4399.operate.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;

/**
 * Facts about the host app and other installed apps, APK install and app exit.
 */
public class AppUtils {
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /**
     * Finishes the activity, then ends the process once the caller's code on the main thread has
     * run.
     */
    public static void exitApp(Activity activity) {
        if (activity != null) {
            activity.finish();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Kills the whole process, not just the activity.
                Process.killProcess(Process.myPid());
            }
        });
    }

    /**
     * @return The package info of an installed app, or null when it is not installed.
     */
    public static PackageInfo getAppInfo(String pkg) {
        try {
            // Flags 0 asks for no extra details such as activities or signatures.
            return OperateSdk.getAppContext().getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isPackageInstalled(String pkg) {
        return getAppInfo(pkg) != null;
    }

    public static ApplicationInfo getApplicationInfo2() {
        return OperateSdk.getAppContext().getApplicationInfo();
    }

    /**
     * @return The game centre's version name, "" when it is not installed.
     */
    public static String fetchGameCenterVersion() {
        PackageInfo info = getAppInfo(PackageUtils.GAME_CENTER_PACKAGE);
        // A package without a version name also gives "".
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * Compares dotted version names part by part as numbers, so 10.0 is newer than 6.0.
     */
    public static int compareVersions(String v1, String v2) {
        // Missing parts count as 0, so "1.2" equals "1.2.0"; "10.0" against "6.0" compares 10 with
        // 6 and returns 1.
        String[] a = v1.split("\\.");
        String[] b = v2.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? versionPart(a[i]) : 0;
            long y = i < b.length ? versionPart(b[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static long versionPart(String part) {
        // Keeps only the leading digits: "3-beta" gives 3, and a part with no leading digit, such
        // as "rc1", gives 0.
        String digits = part.trim().replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    public static int getGameCenterVersionCode() {
        PackageInfo info = getAppInfo(PackageUtils.GAME_CENTER_PACKAGE);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName() {
        PackageInfo info = getAppInfo(OperateSdk.getAppContext().getPackageName());
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode() {
        PackageInfo info = getAppInfo(OperateSdk.getAppContext().getPackageName());
        return info == null ? 0 : info.versionCode;
    }

    /**
     * Hands the APK to the system installer; from Android 7 through the SDK's file provider,
     * authority {@code <package>.<authority option>.FileProvider}.
     *
     * @return false when the installer could not be started.
     */
    public static boolean installApk(File apk) {
        try {
            Context context = OperateSdk.getAppContext();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= 24) {
                // The authority must match a provider the app declares, or getUriForFile throws
                // IllegalArgumentException, which the catch turns into false.
                String authority = context.getPackageName() + "."
                        + OperateSdk.getOptions().authority + ".FileProvider";
                intent.setDataAndType(FileProvider.getUriForFile(context, authority, apk), APK_MIME_TYPE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.setDataAndType(Uri.fromFile(apk), APK_MIME_TYPE);
            }
            ActivityUtils.startActivityInNewTask(intent);
            return true;
        } catch (Exception e) {
            // Any failure, such as a missing provider or installer, is logged and reported as
            // false.
            Logger.forceErrorFormat("Install apk failed: %s, %s", apk, e.getMessage());
            return false;
        }
    }

    public static boolean installApkPath(String path) {
        // A null or empty path returns false without building a File.
        return !TextUtils.isEmpty(path) && installApk(new File(path));
    }
}

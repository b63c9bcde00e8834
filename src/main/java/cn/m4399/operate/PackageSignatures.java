/*
 * Returns the first signing certificate, as bytes, for the calling app's own package; any other
 * package name, or a failed lookup, gives null.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageSignatures {
    @SuppressLint("PackageManagerGetSignatures")
    public static byte[] getSignature(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();

        // The case-insensitive test rejects other packages before any lookup. The exact comparison
        // below then also rejects a name that differs only in case, e.g. "Com.App" when the app is
        // "com.app".
        if (!context.getPackageName().equalsIgnoreCase(packageName)) {
            return null;
        }

        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        if (!packageInfo.packageName.equals(packageName)) {
            return null;
        } else {
            return packageInfo.signatures[0].toByteArray();
        }
    }
}

/*
 * Reports the device model and Android version, read once from Build when the class loads, and
 * classifies the current network through the system ConnectivityManager.
 */
package cn.m4399.operate.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Device model, system version and the active network.
 */
public class DeviceInfo {
    public static final String MODEL = Build.MODEL;
    public static final String RELEASE = Build.VERSION.RELEASE;
    public static final int SDK_INT = Build.VERSION.SDK_INT;

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) OperateSdk.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service gives null, which every caller below treats as no
        // network.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * @return "WIFI", "MOBILE" (or another connection type), or "NONE" when not connected.
     */
    public static String getNetworkType() {
        NetworkInfo info = activeNetwork();
        // A network that exists but is not yet connected also counts as "NONE".
        return info == null || !info.isConnected() ? "NONE" : info.getTypeName();
    }

    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        // Only a connected Wi-Fi network counts; one still connecting gives false. isMobileNetwork
        // applies the same test to TYPE_MOBILE.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileNetwork() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}

/*
 * Holds a static debug switch for the log helpers. logError and logDebug write to the Android log
 * under a "CMCC-SDK:"-prefixed tag only after setDebugEnabled(true), and drop messages otherwise.
 */
package cn.m4399.operate;

import android.util.Log;

public class CmccLog {
    private static final CmccLog instance = new CmccLog();

    private static boolean enableDebugLog = false;

    public static void setDebugEnabled(boolean enable) {
        enableDebugLog = enable;
    }

    public static void logError(String TAG, String msg) {
        if (enableDebugLog) {
            // Concatenating with "" turns a null message into the text "null" before it reaches
            // Log.
            Log.e("CMCC-SDK:" + TAG, "" + msg);
        }
    }

    public static void logDebug(String TAG, String msg) {
        if (enableDebugLog) {
            Log.d("CMCC-SDK:" + TAG, "" + msg);
        }
    }
}

package com.ishumei.mirror.util;

import android.util.Log;

/**
 * Stand-in for the Ishumei anti-fraud SDK's logger, which cannot be had here: it writes to logcat.
 */
public final class SmLogger {
    private static final String TAG = "SmAntiFraud";

    public static void log(String tag, String msg) {
        Log.d(TAG, tag + ": " + msg);
    }

    public static void log(Exception e) {
        Log.w(TAG, e);
    }
}

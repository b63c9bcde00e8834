package cn.com.chinatelecom.account.logging;

import android.content.Context;
import android.util.Log;

import java.util.List;

/**
 * Stand-in for the China Telecom one-key login SDK's log writer, which cannot be had here: it
 * writes each log line to logcat.
 */
public final class LogUploader {
    private static final String TAG = "CtAccountLog";

    public static void saveLogs(Context context, List<String> logs) {
        for (String log : logs) {
            saveLog(context, log);
        }
    }

    public static void saveLog(Context context, String log) {
        Log.i(TAG, String.valueOf(log));
    }
}

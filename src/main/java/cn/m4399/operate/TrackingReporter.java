package cn.m4399.operate;

import android.content.Context;

import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;

import java.util.Map;

/**
 * Reports tracking parameters. The code names no tracking server, so a report is only logged.
 */
public final class TrackingReporter {
    private static TrackingReporter instance;

    /**
     * One shared instance, built on first use; synchronized so that two first calls still share
     * one.
     */
    public static synchronized TrackingReporter getInstance(Context context) {
        if (instance == null) {
            instance = new TrackingReporter();
        }
        return instance;
    }

    public void report(int type, Map<String, String> params, ResultCallback<Void> callback) {
        // The callback is never called, so a caller must not wait on it.
        Logger.debugFormat("Tracking report %d: %s", type, params);
    }
}

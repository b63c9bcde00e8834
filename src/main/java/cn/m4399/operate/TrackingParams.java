/*
 * Copies utdid, tid and userId from params, each with an empty default, into a new map. It reports
 * that map with code 0 and returns the stored token; synchronized serialises calls.
 */
package cn.m4399.operate;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class TrackingParams {
    public static synchronized String collectParams(Context context, Map<String, String> params) {
        HashMap<String, String> tracking = new HashMap<String, String>();
        tracking.put("utdid", StringChecker.getValue(params, "utdid", ""));
        tracking.put("tid", StringChecker.getValue(params, "tid", ""));
        tracking.put("userId", StringChecker.getValue(params, "userId", ""));

        TrackingReporter.getInstance(context).report(0, tracking, null);
        return TokenStore.getToken(context);
    }
}

/*
 * Reports play time to a server in six-second slices. Callers set the uid and report URL, then
 * call start, which schedules a repeating task on its own single-thread pool. Each tick posts the
 * uid, the slice length and the game package name, unless shouldStop finds a reason to skip it.
 */
package cn.m4399.operate.flavor.pad;

import android.app.KeyguardManager;
import android.content.Context;
import android.text.TextUtils;

import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

class PlaytimeReporter {
    /**
     * Serves as both the schedule period and the reported duration, so each post claims six
     * seconds.
     */
    private static final int REPORT_INTERVAL_SECONDS = 6;

    private String uid;
    private String reportUrl;

    /**
     * Runs on every tick, so a locked screen or lost network skips only that tick.
     */
    private boolean shouldStop(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context
                .getSystemService(Context.KEYGUARD_SERVICE);
        boolean screenLocked = keyguardManager.inKeyguardRestrictedInputMode();
        return !PackageUtils.isNetworkAvailable()
                || screenLocked || TextUtils.isEmpty(uid)
                || TextUtils.isEmpty(reportUrl);
    }

    public void start(final Context context) {
        // With an empty URL here nothing is ever scheduled, even if the URL is set later.
        if (TextUtils.isEmpty(reportUrl)) {
            return;
        }

        Executors.newScheduledThreadPool(1).scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (shouldStop(context)) {
                    return;
                }

                HashMap<String, String> params = new HashMap<>();
                params.put("uid", uid);
                params.put("duration", String.valueOf(REPORT_INTERVAL_SECONDS));
                params.put("packag", GamePaidChecker.gamePackageName);

                if (!TextUtils.isEmpty(reportUrl)) {
                    NetworkRequest.post()
                            .setUrl(reportUrl)
                            .addBodyParams(params)
                            .execute();
                }
            }
        }, REPORT_INTERVAL_SECONDS, REPORT_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Can be set after start, since each tick reads it.
     */
    void setUid(String uid) {
        this.uid = uid;
    }

    void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }
}

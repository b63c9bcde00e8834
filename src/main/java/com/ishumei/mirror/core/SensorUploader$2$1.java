/*
 * Runs one upload round for a sensor session: it builds a flag, collects data from the given
 * collectors under the session id, encodes the result as JSON and sends it over HTTP. Whether or
 * not sending succeeds, the finally block reads this session's count from the shared
 * SensorUploader.retryCounts map. It then either re-prepares the collectors and reschedules this
 * same runnable after the delay, or finishes every collector. The creating task seeds the count
 * and prepares the collectors before the first run.
 */
package com.ishumei.mirror.core;

import com.ishumei.mirror.collector.CollectorRegistry;
import com.ishumei.mirror.config.ConfigHolder;
import com.ishumei.mirror.network.HttpClient;
import com.ishumei.mirror.network.HttpRequest;
import com.ishumei.mirror.smantifraud.SmAntiFraud;
import com.ishumei.mirror.task.TaskScheduler;
import com.ishumei.mirror.util.JsonUtil;
import com.ishumei.mirror.util.SmLogger;

import java.util.List;
import java.util.Map;

class SensorUploader$2$1 implements Runnable {

    final SensorUploader$2 task$3;

    final List collectors;

    final String sessionId;

    final int maxRetry;

    final int delay;

    SensorUploader$2$1(final SensorUploader$2 task, final List collectors, final String sessionId, final int maxRetry, final int delay) {
        this.task$3 = task;
        this.collectors = collectors;
        this.sessionId = sessionId;
        this.maxRetry = maxRetry;
        this.delay = delay;
    }

    @Override
    public void run() {
        try {
            SmLogger.log("SmCollectionManager", "sensor start transport.");
            // Bit 0 is set when the options ask for MD5 and bit 1 when sensors are enabled in
            // config, so the flag ranges from 0 to 3; both true gives 3.
            int flag = 0;
            if (SmAntiFraud.options.needUsingMD5()) {
                flag = 1;
            }
            if (ConfigHolder.getInstance().getConfig().isSensorEnabled()) {
                flag |= 2;
            }
            Map map = CollectionManager.getInstance().collect(flag, this.collectors, this.sessionId);
            // The encoded string is sent below as UTF-8 bytes together with the owning uploader's
            // uploadKey.
            String body = SensorUploader.getEncoder().encode(JsonUtil.toJson(map).toString(), true);
            HttpRequest httpRequest = HttpRequest.create(SmAntiFraud.options.getUrl(), SmAntiFraud.options.getHttpsCrt(), SmAntiFraud.options.isCheckCrt());
            new HttpClient().setRequest(httpRequest).send(body.getBytes("utf-8"), null, this.task$3.uploader.uploadKey);
        } catch (Exception e) {
            // a failed transport is handled by the retry logic below
        } finally {
            // reschedule until the retry limit is reached, then stop the collectors
            int intValue;
            // A missing entry counts as zero completed runs.
            Integer num = (Integer) SensorUploader.retryCounts.get(this.sessionId);
            if (num != null) {
                intValue = num.intValue();
            } else {
                intValue = 0;
            }
            // With maxRetry 3 and a seeded count of 0, runs 1 and 2 reschedule (the count becomes
            // 1, then 2) and run 3 finishes the collectors, so maxRetry is the total number of
            // runs; with maxRetry 1 the first run finishes at once.
            if (intValue < this.maxRetry - 1) {
                for (CollectorRegistry.Collector collector : (List<CollectorRegistry.Collector>) this.collectors) {
                    // Collectors are prepared again for the same session before the next round
                    // collects from them.
                    collector.prepare(this.sessionId);
                }
                SensorUploader.retryCounts.put(this.sessionId, Integer.valueOf(intValue + 1));
                TaskScheduler.getInstance().schedule(this, 5, false, this.delay, false);
            } else {
                for (CollectorRegistry.Collector collector : (List<CollectorRegistry.Collector>) this.collectors) {
                    collector.finish();
                }
            }
        }
    }
}

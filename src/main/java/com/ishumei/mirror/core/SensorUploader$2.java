/*
 * Starts one sensor-collection session each time it runs, driven by the current SensorConfig. It
 * starts each usable collector with its configured count and interval, seeds the shared retry
 * count under a new session id, and prepares the collectors. It then schedules a
 * SensorUploader$2$1 to upload after the configured delay, and that runnable repeats itself until
 * maxRetry runs are done.
 */
package com.ishumei.mirror.core;

import com.ishumei.mirror.collector.CollectorRegistry;
import com.ishumei.mirror.config.ConfigHolder;
import com.ishumei.mirror.config.SensorConfig;
import com.ishumei.mirror.task.ScheduledTask;
import com.ishumei.mirror.task.TaskScheduler;
import com.ishumei.mirror.util.SmLogger;

import java.util.ArrayList;
import java.util.List;

class SensorUploader$2 extends ScheduledTask {
    final SensorUploader uploader;

    SensorUploader$2(SensorUploader uploader, boolean repeat, int delay) {
        super(repeat, delay);
        this.uploader = uploader;
    }

    @Override
    public void run() {
        SensorConfig config = ConfigHolder.getInstance().getConfig();
        if (config == null) {
            return;
        }
        List<SensorConfig.SensorItem> sensors = config.getSensors();
        int maxRetry = config.getMaxRetry();
        int delay = config.getDelay();
        // A session needs at least one sensor item, at least one upload run and a non-negative
        // delay; otherwise nothing is started.
        if (sensors == null || sensors.size() == 0 || maxRetry <= 0 || delay < 0) {
            return;
        }
        // The current time in milliseconds becomes the key for this session in the retry count
        // map.
        String sessionId = String.valueOf(System.currentTimeMillis());
        List<CollectorRegistry.Collector> collectors = new ArrayList<>();
        for (SensorConfig.SensorItem sensorItem : sensors) {
            // Items with state 0 are skipped, as are ids with no registered collector and items
            // whose count is 0 or less or whose interval is negative.
            if (sensorItem.getState() != 0) {
                CollectorRegistry.Collector collector = CollectorRegistry.getInstance().getCollector(sensorItem.getCollectorId());
                if (collector != null) {
                    int count = sensorItem.getCount();
                    int interval = sensorItem.getInterval();
                    if (count > 0 && interval >= 0) {
                        collectors.add(collector);
                        collector.configure(count, interval);
                        collector.start();
                    }
                }
            }
        }
        // The count starts at 0 here, and the upload runnable raises it by one for each
        // rescheduled run.
        SensorUploader.retryCounts.put(sessionId, Integer.valueOf(0));
        SensorUploader$2$1 uploadTask = new SensorUploader$2$1(this, collectors, sessionId, maxRetry, delay);
        try {
            for (CollectorRegistry.Collector collector2 : collectors) {
                collector2.prepare(sessionId);
            }
            // Only the first upload is scheduled here; the runnable schedules its own later
            // repeats.
            TaskScheduler.getInstance().schedule(uploadTask, 5, false, delay, false);
        } catch (Exception e) {
            SmLogger.log(e);
        }
    }
}

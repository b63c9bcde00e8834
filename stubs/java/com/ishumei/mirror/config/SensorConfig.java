package com.ishumei.mirror.config;

import java.util.List;

/**
 * Stand-in for the Ishumei anti-fraud SDK's sensor config, which cannot be had here.
 */
public interface SensorConfig {
    List<SensorItem> getSensors();

    int getMaxRetry();

    int getDelay();

    boolean isSensorEnabled();

    interface SensorItem {
        int getState();

        String getCollectorId();

        int getCount();

        int getInterval();
    }
}

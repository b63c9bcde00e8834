package com.ishumei.mirror.config;

/**
 * Stand-in for the Ishumei anti-fraud SDK's config holder, which cannot be had here. The sensor
 * config comes from the vendor's server; there is none here, so getConfig gives null and no
 * sensor session starts.
 */
public final class ConfigHolder {
    private static final ConfigHolder INSTANCE = new ConfigHolder();

    public static ConfigHolder getInstance() {
        return INSTANCE;
    }

    public SensorConfig getConfig() {
        return null;
    }
}

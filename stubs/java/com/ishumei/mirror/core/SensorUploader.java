package com.ishumei.mirror.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Ishumei anti-fraud SDK's sensor uploader, which cannot be had here: the members
 * its task classes (SensorUploader$2, SensorUploader$2$1) use. Nothing starts a sensor session
 * here, since ConfigHolder has no config.
 */
public class SensorUploader {
    /** Upload passes made so far, by session id. */
    static final Map<String, Integer> retryCounts = new ConcurrentHashMap<>();

    String uploadKey;

    static Encoder getEncoder() {
        return (text, compress) -> text;
    }

    /** Turns the collected JSON into the upload body; this stand-in sends it as it is. */
    interface Encoder {
        String encode(String text, boolean compress) throws Exception;
    }
}

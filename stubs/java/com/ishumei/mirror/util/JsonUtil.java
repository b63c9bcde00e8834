package com.ishumei.mirror.util;

import org.json.JSONObject;

import java.util.Map;

/**
 * Stand-in for the Ishumei anti-fraud SDK's JSON helper, which cannot be had here.
 */
public final class JsonUtil {
    public static JSONObject toJson(Map<?, ?> map) {
        return new JSONObject(map);
    }
}

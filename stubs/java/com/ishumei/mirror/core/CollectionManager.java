package com.ishumei.mirror.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Ishumei anti-fraud SDK's data collection, which cannot be had here. No sensor
 * collector runs here, so a collection is empty.
 */
public final class CollectionManager {
    private static final CollectionManager INSTANCE = new CollectionManager();

    public static CollectionManager getInstance() {
        return INSTANCE;
    }

    public Map<String, Object> collect(int flag, List<?> collectors, String sessionId) {
        return new HashMap<>();
    }
}

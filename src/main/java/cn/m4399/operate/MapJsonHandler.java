package cn.m4399.operate;

import java.util.Map;
import java.util.TreeMap;

/**
 * Converts maps to maps of converted values, keyed by the keys' text; null values are left out.
 */
public final class MapJsonHandler implements ValueConverter {
    @Override
    public final Object convert(Object value) {
        // A TreeMap keeps the keys sorted, so the output order is stable.
        Map<String, Object> map = new TreeMap<String, Object>();
        // value must be a Map; anything else throws ClassCastException.
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            Object item = JsonSerializer.resolveValue(entry.getValue());
            if (item != null) {
                // A null key becomes "null". Keys with the same text overwrite each other, and the
                // last one iterated wins.
                map.put(String.valueOf(entry.getKey()), item);
            }
        }
        return map;
    }

    @Override
    public final boolean canDeserialize(Class<?> cls) {
        return Map.class.isAssignableFrom(cls);
    }
}

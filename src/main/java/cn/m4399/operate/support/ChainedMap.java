/*
 * A LinkedHashMap whose put returns the map for chaining, with a get that falls back to a default
 * and two renderings of its entries in insertion order: a formatted string and a JSON object.
 */
package cn.m4399.operate.support;

import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * A map supports operation chains.
 *
 * @param <K> The type of key.
 * @param <V> The type of value.
 */
public class ChainedMap<K, V> extends LinkedHashMap<K, V> {
    public ChainedMap<K, V> chain(K key, V value) {
        put(key, value);
        return this;
    }

    public V opt(K key, V defaultValue) {
        // A key mapped to null returns the default, the same as a missing key.
        V v = get(key);

        return v == null ? defaultValue : v;
    }

    public String string(String... options) {
        StringBuilder sb = new StringBuilder();

        // options[0] is a format whose first %s receives the key and second the value, options[1]
        // the separator; with no options {a=1, b=2} yields 'a'='1', 'b'='2', and an empty map
        // yields an empty string.
        String fmt =
                options.length < 1 || TextUtils.isEmpty(options[0]) ? "'%s'='%s'" : options[0];
        String separator = options.length < 2 ? ", " : options[1];

        for (Map.Entry<K, V> entry : entrySet()) {
            String item = String.format(fmt, entry.getKey(), entry.getValue());

            if (sb.length() == 0) {
                sb.append(item);
            } else {
                sb.append(separator).append(item);
            }
        }

        return sb.toString();
    }

    public String jsonfy() {
        JSONStringer jsonStringer = new JSONStringer();
        try {
            jsonStringer.object();
            for (Map.Entry<K, V> entry : entrySet()) {
                if (entry.getKey() != null && entry.getKey() != null) {
                    jsonStringer.key(String.valueOf(entry.getKey())).value(entry.getValue());
                }
            }
            jsonStringer.endObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonStringer.toString();
    }
}

/*
 * Keeps named values of mixed types in one in-memory concurrent map, sized at construction. The
 * typed put methods do nothing when the name is null; the object-valued ones also do nothing when
 * the value is null. The typed getters return a default when the name is absent, and otherwise
 * cast whatever is stored to the requested type. Two fixed keys hold a log bean and the current
 * config. Their getters never return null and build a fresh instance when nothing is stored.
 */
package cn.m4399.operate;

import com.cmic.gen.sdk.d.b;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Cached data
 */
public class DataCache {
    /**
     * One map serves every typed accessor, so a name written with one type and read with another
     * throws ClassCastException. For example, putInt("n", 1) followed by getLong("n", 0) fails
     * because an Integer cannot be cast to Long.
     */
    private ConcurrentHashMap<String, Object> entries = null;

    /**
     * The capacity only sizes the map at the start; the map still grows past it.
     */
    public DataCache(int capacity) {
        entries = new ConcurrentHashMap<>(capacity);
    }

    public void putBytes(String name, byte[] value) {
        if (name == null || value == null) {
            return;
        }

        entries.put(name, value);
    }

    /**
     * Returns null both for a null name and for a name that has no entry.
     */
    public byte[] getBytes(String name) {
        if (name == null) {
            return null;
        }

        return (byte[]) entries.get(name);
    }

    public void putString(String name, String value) {
        if (name == null || value == null) {
            return;
        }

        entries.put(name, value);
    }

    public String getString(String name) {
        // Uses an empty string as the default.
        return getString(name, "");
    }

    public String getString(String name, String defaultValue) {
        if (name == null || !entries.containsKey(name)) {
            return defaultValue;
        }

        return (String) entries.get(name);
    }

    public void putBoolean(String name, boolean value) {
        if (name == null) {
            return;
        }

        entries.put(name, value);
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        if (name == null || !entries.containsKey(name)) {
            return defaultValue;
        }

        // Unboxes the stored Boolean; any other stored type fails the cast.
        return (Boolean) entries.get(name);
    }

    public void putInt(String name, int value) {
        if (name == null) {
            return;
        }

        entries.put(name, value);
    }

    public int getInt(String name) {
        // Uses zero as the default.
        return getInt(name, 0);
    }

    public int getInt(String name, int defaultValue) {
        if (name == null || !entries.containsKey(name)) {
            return defaultValue;
        }

        return (Integer) entries.get(name);
    }

    public void putLong(String name, long value) {
        if (name == null) {
            return;
        }

        entries.put(name, value);
    }

    public long getLong(String name, long defaultValue) {
        if (name == null || !entries.containsKey(name)) {
            return defaultValue;
        }

        return (Long) entries.get(name);
    }

    public void setLogBean(b logBean) {
        if (logBean == null) {
            return;
        }

        entries.put("logBean", logBean);
    }

    /**
     * A bean created on a miss is not stored, so changes to it are lost unless it is passed to
     * setLogBean.
     */
    public b getLogBean() {
        b logBean;
        logBean = (b) entries.get("logBean");
        if (logBean != null) {
            return logBean;
        } else {
            logBean = new b();
            return logBean;
        }
    }

    public void setCurrentConfig(UmcConfigBean currentConfig) {
        if (currentConfig == null) {
            return;
        }

        entries.put("current_config", currentConfig);
    }

    public UmcConfigBean getCurrentConfig() {
        UmcConfigBean config;
        config = (UmcConfigBean) entries.get("current_config");
        if (config != null) {
            return config;
        } else {
            // Logs the missing config and falls back to a default-built one, which is not stored
            // either.
            CmccLog.logError("UmcConfigBean为空", "请核查");
            return new UmcConfigBean.Builder().build();
        }
    }
}

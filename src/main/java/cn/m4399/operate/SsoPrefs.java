/*
 * Wraps Android SharedPreferences so each key is passed through KeyEncoder.encode before it is
 * read, written or removed, while values are stored as given. Methods without a file name use the
 * ssoconfigs file, and the From and editFile variants take one. init must run before any access,
 * since the methods read the static context it stores. Single writes go through commit and block
 * until written, while SsoPrefsEditor batches several changes until apply or commit.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Stores SDK settings in SharedPreferences with encoded keys.
 */
@SuppressLint("ApplySharedPref")
public class SsoPrefs {

    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    /**
     * Keeps the application context instead of the passed one, so a passed Activity is not held by
     * this static field.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static int getInt(String key, int defaultVal) {
        SharedPreferences prefs = appContext.getSharedPreferences("ssoconfigs", Context.MODE_PRIVATE);
        // A key stored under another type makes SharedPreferences throw ClassCastException rather
        // than return the default.
        return prefs.getInt(KeyEncoder.encode(key), defaultVal);
    }

    public static int getIntFrom(String fileName, String key, int defaultVal) {
        SharedPreferences prefs = appContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return prefs.getInt(KeyEncoder.encode(key), defaultVal);
    }

    public static long getLong(String key, long defaultVal) {
        SharedPreferences prefs = appContext.getSharedPreferences("ssoconfigs", Context.MODE_PRIVATE);
        return prefs.getLong(KeyEncoder.encode(key), defaultVal);
    }

    public static long getLongFrom(String fileName, String key, long defaultVal) {
        SharedPreferences prefs = appContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return prefs.getLong(KeyEncoder.encode(key), defaultVal);
    }

    public static void putString(String key, String value) {
        SharedPreferences prefs = appContext.getSharedPreferences("ssoconfigs", Context.MODE_PRIVATE);
        prefs.edit().putString(KeyEncoder.encode(key), value).commit();
    }

    /**
     * Writes the supported entries in one commit; values that are not String, Integer, Long or
     * Boolean, including null, are skipped without error.
     */
    public static void putAll(Map<String, Object> configMap) {
        if (configMap == null || configMap.isEmpty()) {
            return;
        }
        SharedPreferences prefs = appContext.getSharedPreferences("ssoconfigs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : configMap.keySet()) {
            Object value = configMap.get(key);
            String ecodeKey = KeyEncoder.encode(key);
            if (value instanceof String) {
                editor.putString(ecodeKey, (String) value);
            } else if (value instanceof Integer) {
                editor.putInt(ecodeKey, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(ecodeKey, (Long) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(ecodeKey, (Boolean) value);
            }
        }
        editor.commit();
    }

    public static String getString(String key, String defaultVal) {
        SharedPreferences prefs = appContext.getSharedPreferences("ssoconfigs", Context.MODE_PRIVATE);
        return prefs.getString(KeyEncoder.encode(key), defaultVal);
    }

    public static String getStringFrom(String fileName, String key, String defaultVal) {
        SharedPreferences prefs = appContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return prefs.getString(KeyEncoder.encode(key), defaultVal);
    }

    public static void remove(String key) {
        SharedPreferences prefs = appContext.getSharedPreferences("ssoconfigs", Context.MODE_PRIVATE);
        prefs.edit().remove(KeyEncoder.encode(key)).commit();
    }

    /**
     * Returns a batch editor on the default file; nothing is saved until its apply or commit is
     * called.
     */
    public static SsoPrefsEditor edit() {
        SharedPreferences prefs = appContext.getSharedPreferences("ssoconfigs", Context.MODE_PRIVATE);
        return new SsoPrefsEditor(prefs.edit());
    }

    public static SsoPrefsEditor editFile(String fileName) {
        SharedPreferences prefs = appContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return new SsoPrefsEditor(prefs.edit());
    }

    /**
     * Applies the same key encoding as the static methods, so values it writes can be read back
     * with them.
     */
    public static class SsoPrefsEditor {

        private final SharedPreferences.Editor editor;

        SsoPrefsEditor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public void putString(String key, String value) {
            editor.putString(KeyEncoder.encode(key), value);
        }

        public void putLong(String key, long value) {
            editor.putLong(KeyEncoder.encode(key), value);
        }

        public void putInt(String key, int value) {
            editor.putInt(KeyEncoder.encode(key), value);
        }

        /**
         * apply saves in the background and returns at once, while commit blocks until written.
         */
        public void apply() {
            editor.apply();
        }

        public void commit() {
            editor.commit();
        }

        /**
         * clear erases the whole file, keys from any source included, and on saving it runs before
         * this editor's puts and removes whatever the call order.
         */
        public void clear() {
            editor.clear();
        }

        public void remove(String key) {
            editor.remove(KeyEncoder.encode(key));
        }

    }

}

/*
 * Saves and reads string values in private SharedPreferences files chosen by name.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public final class PrefsUtils {
    public static void savePreferences(Context context, String name, Map<String, String> pairs) {
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // All pairs go into one batch. commit writes them synchronously on the calling thread, and
        // a null value removes its key instead of storing it.
        if (editor != null) {
            for (String key : pairs.keySet()) {
                String value = pairs.get(key);
                editor.putString(key, value);
            }
            editor.commit();
        }
    }

    public static String getPreference(Context context,
                                       String name,
                                       String key,
                                       String defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // Gives defaultValue when the key is absent; a non-string value stored under the key
        // throws ClassCastException.
        return preferences.getString(key, defaultValue);
    }
}

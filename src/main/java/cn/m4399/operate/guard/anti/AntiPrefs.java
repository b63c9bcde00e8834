/*
 * Stores anti-addiction counters as integers in a private shared-preferences file. Each method
 * first looks up the file through the SDK's application context and does nothing if that context
 * is null, in which case reads return 0.
 */
package cn.m4399.operate.guard.anti;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.support.OperateSdk;

/** All anti-addiction related instructions are stored using the key-value of this class */
final class AntiPrefs {
    /** Get private file of anti-addiction module */
    private static SharedPreferences getPrefs() {
        Context context = OperateSdk.getAppContext();
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences("sdk_anti_module", Context.MODE_PRIVATE);
    }

    /** write data */
    static void putInt2(String key, int value) {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return;
        }
        // apply updates the in-memory values at once and writes to disk in the background.
        prefs.edit().putInt(key, value).apply();
    }

    /** read data */
    static int getInt(String key) {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return 0;
        }
        return prefs.getInt(key, 0);
    }

    /** Add data */
    static void addInt(String key, int value) {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return;
        }
        // A missing key counts as 0: a stored 5 plus 3 becomes 8, and a first add of 3 stores 3.
        int data = prefs.getInt(key, 0);
        data += value;
        prefs.edit().putInt(key, data).apply();
    }

    /** clear data */
    static void clear2() {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return;
        }
        // Removes every key in this module's file, not just one counter.
        prefs.edit().clear().apply();
    }
}

/*
 * Reads and writes the SDK's private preferences file. The static getters and put methods look the
 * file up from the app context on every call and apply each write at once, while an instance from
 * defaultInstance keeps one handle and returns editors that the caller must apply itself.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.support.OperateSdk;

/**
 * The SDK's own shared preferences, on the app context.
 */
public class Preferences {
    private static final String NAME = "m4399_ope_preferences";
    /**
     * The handle taken when defaultInstance ran; the instance methods all go through it.
     */
    private final SharedPreferences prefs;

    private Preferences(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    private static SharedPreferences prefs() {
        return OperateSdk.getAppContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static Preferences defaultInstance() {
        return new Preferences(prefs());
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putBoolean2(String key, boolean value) {
        // apply updates the in-memory values at once and writes them to disk in the background.
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void putInt3(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void putString4(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /**
     * @return The editor holding the change; the caller applies it.
     */
    public SharedPreferences.Editor writeString(String key, String value) {
        return prefs.edit().putString(key, value);
    }

    public String readString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public SharedPreferences.Editor remove(String key) {
        // Like writeString, nothing is removed until the returned editor is applied or committed.
        return prefs.edit().remove(key);
    }
}

/*
 * Reads and writes string values of an app-private SharedPreferences file opened by name through
 * the SDK's app context; puts gather in one shared editor and getString does not see them until
 * save applies them.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.support.OperateSdk;

/**
 * A named store of string properties; changes are kept once {@link #save()} is called.
 */
public class PropertiesStore {
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;

    private PropertiesStore(SharedPreferences prefs) {
        this.prefs = prefs;
        // One editor serves the store for its whole life, so all puts made between two saves are
        // applied together.
        this.editor = prefs.edit();
    }

    public static PropertiesStore open(String name) {
        return new PropertiesStore(OperateSdk.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public PropertiesStore put(String key, String value) {
        editor.putString(key, value);
        return this;
    }

    public void save() {
        editor.apply();
    }
}

/*
 * Derives environment values from the host app. getApiHost chooses the API host and falls back to
 * DEFAULT_TEXT, and sign builds an MD5 over concatenated strings. The stored "demo_key_server_env"
 * preference overrides the host only when it is non-empty, and only if the host's
 * BuildConfig.FLAVOR equals DEFAULT_TEXT or "LocalTest" or the package is one of the two names
 * checked in getApiHost.
 */
package cn.m4399.operate.account.onekey.main;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cn.m4399.operate.Md5Utils;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.OperateSdk;

import java.lang.reflect.Field;

public class AppEnvUtils {
    public static final int DEFAULT_CODE = 100;
    private static final String EMPTY_TEXT = "";
    private static final String DEFAULT_TEXT = "";

    public static String getPackageName2() {
        return OperateSdk.getAppContext().getPackageName();
    }

    static String getApiHost() {
        String packageName = getPackageName2();
        try {
            // Reads the host's generated BuildConfig by reflection. A missing class, or a FLAVOR
            // that is not a String, lands in the catch, and the package-name check below still
            // runs.
            Class<?> c = Class.forName(packageName + ".BuildConfig");
            for (Field field : c.getFields()) {
                if ("FLAVOR".equals(field.getName())) {
                    // FLAVOR is static, so the object passed to get is ignored.
                    String value = (String) field.get(c);
                    if (DEFAULT_TEXT.equals(value)
                            || "LocalTest".equals(value)) {
                        String api = getServerEnv();
                        if (!TextUtils.isEmpty(api)) return api;
                    }
                }
            }
        } catch (Exception e) {
            Logger.debug("No BuildConfig or BuildConfig.FLAVOR");
        }

        Logger.printError("Try get api: %s", packageName);
        if (("com.m4399.gamecenter".equals(packageName)
                || "com.m4399.youpai".equals(packageName))) {
            String api = getServerEnv();
            if (!TextUtils.isEmpty(api)) return api;
        }

        return DEFAULT_TEXT;
    }

    private static String getServerEnv() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(OperateSdk.getAppContext());
        return sp.getString("demo_key_server_env", EMPTY_TEXT);
    }

    public static String sign(String... contents) {
        StringBuilder builder = new StringBuilder();
        // Parts are joined with no separator, so sign("ab", "c") and sign("a", "bc") hash the same
        // string.
        for (String text : contents) builder.append(text);
        builder.append(EMPTY_TEXT);

        return Md5Utils.md5(builder.toString());
    }
}

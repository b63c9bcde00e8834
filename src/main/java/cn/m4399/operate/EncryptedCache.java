/*
 * Encrypts a value with SecureCipher's key and saves it through PrefsUtils under key in the group
 * preKey. An empty preKey or key, or a null context, does nothing. Any failure while encrypting or
 * saving is swallowed, so callers never see an exception.
 */
package cn.m4399.operate;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class EncryptedCache {
    public static synchronized void cacheEncryptedValue(Context context, String preKey,
            String key, String value) {
        if (StringChecker.isEmpty(preKey) || StringChecker.isEmpty(key) || context == null) {
            return;
        }
        try {
            String encrypted = SecureCipher.encrypt(SecureCipher.getKey(), value);
            Map<String, String> newPrefs = new HashMap<>();
            newPrefs.put(key, encrypted);
            PrefsUtils.savePreferences(context, preKey, newPrefs);
        } catch (Throwable th) {
            // ignore.
        }
    }
}

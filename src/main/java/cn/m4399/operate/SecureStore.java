package cn.m4399.operate;

import android.content.Context;

import java.util.HashMap;

/**
 * Manipulate secure stored data.
 */
public class SecureStore {

    /**
     * Read the value of the key in secure preferences file.
     *
     * @param context Context.
     * @param prefs   Name of preferences file.
     * @param key     Key in preferences file.
     * @return Decrypted value, null if none or on failure.
     */
    public static String read(Context context, String prefs, String key) {
        // Locking on the class serialises all reads and writes across every preferences file.
        synchronized (SecureStore.class) {
            // All params can't be null or empty.
            if (context == null || StringChecker.isEmpty(prefs) || StringChecker.isEmpty(key)) return null;

            try {
                String cipher = PrefsUtils.getPreference(context, prefs, key, "");
                // A missing or empty stored value returns null without decrypting; a decryption
                // error also returns null.
                return !StringChecker.isEmpty(cipher) ? SecureCipher.decrypt(SecureCipher.getKey(), cipher) : null;
            } catch (Throwable e) {
                return null;
            }
        }
    }

    /**
     * Write secured data into storage.
     *
     * @param context Context.
     * @param prefs   Name of preferences file.
     * @param name    The key of the key-value to be recorded.
     * @param value   The value of the key-value to be recorded.
     */
    public static void write(Context context, String prefs, String name, String value) {
        synchronized (SecureStore.class) {
            // Unlike read, a null or empty value is still encrypted and written; bad arguments are
            // ignored silently.
            if (StringChecker.isEmpty(prefs) || StringChecker.isEmpty(name) || context == null) return;

            try {
                String cipher = SecureCipher.encrypt(SecureCipher.getKey(), value);
                HashMap<String, String> settings = new HashMap<>();
                settings.put(name, cipher);
                // Only this one key is passed to savePreferences.
                PrefsUtils.savePreferences(context, prefs, settings);
            } catch (Throwable e) {
                // keep silent
            }
        }
    }
}

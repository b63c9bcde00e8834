package cn.m4399.operate.provider;

import cn.m4399.operate.SecureCipher;
import cn.m4399.operate.support.Logger;

/**
 * Request values that must not travel as plain text.
 */
public class ApiHelper {

    /**
     * @return the value encrypted with the given key (see {@link SecureCipher#encrypt}), or "" when
     * it cannot be encrypted
     */
    public static String encodeParam(String key, String value) {
        // The key and the value are passed to the cipher unchanged.
        try {
            return SecureCipher.encrypt(key, value);
        } catch (Exception e) {
            // Every failure is logged and turned into "", so callers get "" instead of an
            // exception and must handle it.
            Logger.errorWithThrowable(e, "encode param failed");
            return "";
        }
    }
}

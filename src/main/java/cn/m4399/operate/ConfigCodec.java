/*
 * Maps config keys through KeyEncoder.encode, and recovers stored values by running them through
 * the same call and then Base64-decoding the result into a String.
 */
package cn.m4399.operate;

import android.util.Base64;

import cn.m4399.operate.support.StringUtils;

/**
 * Encodes keys and decodes values of stored configs.
 */
public class ConfigCodec {
    public String encodeKey(String key) {
        return KeyEncoder.encode(key);
    }

    public String decodeValue(String value) {
        String decodedValue = KeyEncoder.encode(value);
        // Empty input or malformed Base64 gives null instead of an exception.
        if (!StringUtils.isEmpty(decodedValue)) {
            try {
                decodedValue = new String(Base64.decode(decodedValue, 0));
            } catch (IllegalArgumentException e) {
                return null;
            }
        } else {
            decodedValue = null;
        }

        return decodedValue;
    }
}

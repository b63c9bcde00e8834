package cn.m4399.operate;

/**
 * Encodes keys and decodes values of stored configs.
 */
public class ConfigCodec {
    public String encodeKey(String key) {
        return KeyCodec.convert(key);
    }

    public String decodeValue(String value) {
        String decodedValue = KeyCodec.convert(value);
        if (!StringUtils.isEmpty(decodedValue)) {
            try {
                decodedValue = new String(Base64Codec.decode(decodedValue, 0));
            } catch (IllegalArgumentException e) {
                return null;
            }
        } else {
            decodedValue = null;
        }

        return decodedValue;
    }
}

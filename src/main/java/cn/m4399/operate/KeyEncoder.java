package cn.m4399.operate;

/**
 * Encodes the keys and values of stored settings. The text is reversed, so encoding twice gives it
 * back; ConfigCodec relies on that to read values.
 */
public final class KeyEncoder {

    public static String encode(String text) {
        // "abc" gives "cba"; null stays null.
        return text == null ? null : new StringBuilder(text).reverse().toString();
    }
}

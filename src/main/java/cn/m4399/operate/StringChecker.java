package cn.m4399.operate;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

/**
 * Null-safe string checks for the bundled vendor helpers.
 */
public final class StringChecker {

    public static boolean isEmpty(String text) {
        // Null and "" count as empty; whitespace-only text does not.
        return text == null || text.length() == 0;
    }

    /**
     * Throws IllegalArgumentException for an empty text.
     */
    public static void verify(String text) {
        if (isEmpty(text)) {
            throw new IllegalArgumentException("empty text");
        }
    }

    /**
     * The stack trace of the throwable as text.
     */
    public static String describe(Throwable throwable) {
        StringWriter writer = new StringWriter();
        // Writes the whole trace, causes included, into memory; a null throwable throws
        // NullPointerException here.
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * The value of key, or defaultValue when the map is null or has no value for it.
     */
    public static String getValue(Map<String, String> map, String key, String defaultValue) {
        String value = map != null ? map.get(key) : null;
        // A key mapped to null also gives defaultValue, the same as a missing key.
        return value != null ? value : defaultValue;
    }

    /**
     * The text with null turned into "".
     */
    public static String normalize(String text) {
        return text == null ? "" : text;
    }
}

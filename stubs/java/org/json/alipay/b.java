package org.json.alipay;

import org.json.JSONObject;

import java.util.Map;

/**
 * Stand-in for Alipay's bundled JSON object, which cannot be had here: org.json's JSONObject under
 * the names its callers use.
 */
public class b extends JSONObject {
    public b(Map<?, ?> values) {
        super(values);
    }

    /** Whether name has a value. */
    public boolean b(String name) {
        return has(name);
    }

    /** The value of name, null if there is none. */
    public Object a(String name) {
        return opt(name);
    }

    /** The text as a quoted JSON string. */
    public static String c(String text) {
        return quote(text);
    }
}

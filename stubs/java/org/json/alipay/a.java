package org.json.alipay;

import org.json.JSONArray;

import java.util.Collection;

/**
 * Stand-in for Alipay's bundled JSON array, which cannot be had here: org.json's JSONArray under
 * the names its callers use.
 */
public class a extends JSONArray {
    public a(Collection<?> values) {
        super(values);
    }

    /** The number of values. */
    public int a() {
        return length();
    }

    /** The value at index, null if there is none. */
    public Object a(int index) {
        return opt(index);
    }
}

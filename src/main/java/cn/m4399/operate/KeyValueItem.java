/*
 * Base class for binary-codec items that hold one string key and a value of any type.
 */
package cn.m4399.operate;

public abstract class KeyValueItem implements BinaryCodec {
    protected String key;
    protected Object value;

    public KeyValueItem(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}

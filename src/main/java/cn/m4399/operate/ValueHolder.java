package cn.m4399.operate;

/**
 * Abstraction for holding value.
 */
public interface ValueHolder {

    /**
     * Implementations decide the type; callers cast the result.
     */
    Object getValue();
}

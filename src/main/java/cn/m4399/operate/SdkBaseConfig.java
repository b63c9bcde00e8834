package cn.m4399.operate;

/**
 * Common part of a server answer: whether it succeeded and its result code.
 */
public class SdkBaseConfig {
    public boolean success;
    /**
     * Text, not a number, so compare it as a string.
     */
    public String resultCode;
}

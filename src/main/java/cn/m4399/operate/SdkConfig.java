/*
 * Holds two constants; timeoutMillis is 300,000 ms, five minutes.
 */
package cn.m4399.operate;

public final class SdkConfig {

    public final static String mode = "1";
    public final static int timeoutMillis = 5 * 60 * 1000;
}

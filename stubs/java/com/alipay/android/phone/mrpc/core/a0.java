package com.alipay.android.phone.mrpc.core;

/**
 * Stand-in for Alipay's RPC client, which cannot be had here: it makes a client of a service
 * interface for the gateway in the settings.
 */
public interface a0 {
    <T> T a(Class<T> service, b settings);
}

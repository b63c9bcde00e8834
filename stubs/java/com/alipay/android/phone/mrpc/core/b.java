package com.alipay.android.phone.mrpc.core;

/**
 * Stand-in for Alipay's RPC client settings, which cannot be had here: the gateway host.
 */
public class b {
    String host;

    public void a(String host) {
        this.host = host;
    }
}

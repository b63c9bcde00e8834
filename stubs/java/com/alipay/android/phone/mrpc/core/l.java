package com.alipay.android.phone.mrpc.core;

import android.content.Context;

/**
 * Stand-in for Alipay's RPC client, which cannot be had here. There is no Alipay gateway for it to
 * reach, so it makes no service client: a gives null.
 */
public class l implements a0 {
    public l(Context context) {
    }

    @Override
    public <T> T a(Class<T> service, b settings) {
        return null;
    }
}

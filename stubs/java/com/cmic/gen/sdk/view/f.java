package com.cmic.gen.sdk.view;

import android.content.Context;

import org.json.JSONObject;

/**
 * Stand-in for the China Mobile one-key login SDK's loading callback of its auth page, which
 * cannot be had here: a shows the caller's loading view, b hides it.
 */
public interface f {
    void a(Context context, JSONObject data);

    void b(Context context, JSONObject data);
}

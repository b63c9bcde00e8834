package com.cmic.gen.sdk;

import org.json.JSONObject;

/**
 * Stand-in for the China Mobile one-key login SDK's result callback, which cannot be had here. It
 * gets the caller's request code and the SDK's JSON answer: {resultCode, resultMsg, ...},
 * resultCode 0 on success.
 */
public interface ResultListener {
    void onResult(int requestCode, JSONObject json);
}

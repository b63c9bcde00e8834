package com.unicom.xiaowo.account.shield;

/**
 * Stand-in for the China Unicom one-key login SDK's result callback, which cannot be had here. It
 * gets the SDK's JSON answer: {resultCode, resultMsg, ...}, resultCode 0 on success.
 */
public interface ResultListener {
    void onResult(String json);
}

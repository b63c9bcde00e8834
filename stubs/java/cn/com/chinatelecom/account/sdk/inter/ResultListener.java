package cn.com.chinatelecom.account.sdk.inter;

/**
 * Stand-in for the China Telecom one-key login SDK's result callback, which cannot be had here. It
 * gets the SDK's JSON answer: {result, msg, data:{...}}, result 0 on success.
 */
public interface ResultListener {
    void onResult(String json);
}

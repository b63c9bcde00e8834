/*
 * Receives a finished request with its dispatcher and cacheable data.
 */
package cn.m4399.operate;

public interface ResultCallback {
    void onResult(Request2 req, ResultDispatcher dispatcher, DataCache cacheableData);
}

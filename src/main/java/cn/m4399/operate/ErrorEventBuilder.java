/*
 * Gathers the fields of one error event into a JSONObject through chained setters, each going
 * through put and returning this; build then stamps the current time in milliseconds and returns
 * that same object. Setters may come in any order, and a later one writing the same key, such as
 * appKey in setLoginInfo and setProvider, replaces the earlier value.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One error event of the one-key login, for {@link ReportRequest#reportError}.
 */
public class ErrorEventBuilder {
    private final JSONObject event = new JSONObject();

    public ErrorEventBuilder setAction(String action) {
        return put("action", action);
    }

    public ErrorEventBuilder setResult(AlResult<?> result) {
        return put("code", result.code()).put("message", result.message());
    }

    public ErrorEventBuilder setLoginInfo(String appId, String appKey, String device, String state) {
        return put("appId", appId).put("appKey", appKey).put("device", device).put("state", state);
    }

    /**
     * The carrier SDK the event came from, its version, the SIM operator and the app key used.
     */
    public ErrorEventBuilder setProvider(String sdk, String version, String mnc, String appKey) {
        return put("sdk", sdk).put("sdkVersion", version).put("mnc", mnc).put("appKey", appKey);
    }

    /**
     * A put that throws is printed and skipped, so the chain goes on and the event only lacks that
     * key.
     */
    public ErrorEventBuilder put(String key, Object value) {
        try {
            event.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Each call returns the same object and overwrites its time.
     */
    public JSONObject build() {
        try {
            event.put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return event;
    }
}

package cn.com.chinatelecom.account.api.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the China Telecom one-key login SDK's report record, which cannot be had here: one
 * task of a type, with its start and end times, result and the status lines appended to it.
 * toString gives the log line.
 */
public class Record {
    private final String type;
    private final long startTime = System.currentTimeMillis();
    private long endTime;
    private final StringBuilder info = new StringBuilder();
    private int result;
    private String message;
    private String code;

    public Record(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void markFinished() {
        endTime = System.currentTimeMillis();
    }

    public void appendInfo(String text) {
        info.append(text).append(';');
    }

    public Record setResult(int result) {
        this.result = result;
        return this;
    }

    public Record setMessage(String message) {
        this.message = message;
        return this;
    }

    public Record setCode(String code) {
        this.code = code;
        return this;
    }

    @Override
    public String toString() {
        try {
            return new JSONObject()
                    .put("type", type)
                    .put("startTime", startTime)
                    .put("endTime", endTime)
                    .put("result", result)
                    .put("msg", message)
                    .put("code", code)
                    .put("info", info.toString())
                    .toString();
        } catch (JSONException e) {
            return type;
        }
    }
}

/*
 * Collects details of an SDK failure through chained setters and sends them in one asynchronous
 * POST to a fixed reporting URL. The setters fill an instance map that report() turns into a JSON
 * object under the detail field, next to action, timestamp and device info. report() does not
 * clear the map, so a second call resends everything set so far.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorReporter {
    private static final String ERROR_REPORT_URL = "https://stats.example/playtime/report_error.html";
    /**
     * Fields gathered for the detail JSON; a key written by more than one setter keeps only the
     * last value.
     */
    private final Map<String, String> params = new HashMap<String, String>();
    private String action;
    /**
     * Any object; report() puts it under the params key inside detail.
     */
    private Object extra;

    public ErrorReporter setAction(String action) {
        this.action = action;
        return this;
    }

    public ErrorReporter setParams(Object extra) {
        this.extra = extra;
        return this;
    }

    public ErrorReporter setStatusCode(int statusCode) {
        params.put("statusCode", String.valueOf(statusCode));
        return this;
    }

    public ErrorReporter setErrorResponse(String errorResponse) {
        params.put("errorResponse", errorResponse);
        return this;
    }

    /**
     * Shares the errorResponse key with setErrorResponse, so whichever is called last wins; a null
     * throwable throws NullPointerException.
     */
    public ErrorReporter setThrowable(Throwable throwable) {
        params.put("errorResponse", throwable.toString());
        return this;
    }

    public ErrorReporter setUrl(String url) {
        params.put("url", url);
        return this;
    }

    public ErrorReporter setUserAgent(String userAgent) {
        params.put("ua", userAgent);
        return this;
    }

    public ErrorReporter setIntent(Intent intent) {
        if (intent != null) {
            if (intent.getExtras() != null) {
                params.put("intentExtras", intent.getExtras().toString());
            }
            params.put("package", intent.getPackage());
        }
        return this;
    }

    /**
     * setEntry, setEntryFragment and setEntryActivity all write entry; the latter two record only
     * the class's simple name and skip null.
     */
    public ErrorReporter setEntry(String entry) {
        params.put("entry", entry);
        return this;
    }

    public ErrorReporter setEntryFragment(Fragment entry) {
        if (entry != null) {
            params.put("entry", entry.getClass().getSimpleName());
        }
        return this;
    }

    public ErrorReporter setEntryActivity(Activity entry) {
        if (entry != null) {
            params.put("entry", entry.getClass().getSimpleName());
        }
        return this;
    }

    /**
     * Empty or null keys are ignored; a null value is stored as the text null by String.valueOf.
     */
    public ErrorReporter putParam(String key, String value) {
        if (!TextUtils.isEmpty(key)) {
            params.put(key, String.valueOf(value));
        }
        return this;
    }

    /**
     * Top-level body: action, timestamp in epoch milliseconds, device, and detail as JSON text.
     */
    public void report() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("action", action);
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        params.put("device", OperateSession.getInstance().getDeviceInfo());

        JSONObject detail = new JSONObject(this.params);
        try {
            // A JSONException here is only printed, and the report still goes out without params.
            if (extra != null) {
                detail.put("params", extra);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("detail", detail.toString());

        // Fire and forget: the outcome is only logged at debug level and never reaches the caller.
        NetworkRequest.post()
                .setUrl(ERROR_REPORT_URL)
                .addBodyParams(params)
                .executeAsync(ExchangeResponse.class, new ResultCallback<ExchangeResponse>() {
                    @Override
                    public void onResult(AlResult<ExchangeResponse> result) {
                        Logger.debugFormat("Report SDK exception: %s", result.toString());
                    }
                });
    }

}

/*
 * Builds the parameter map for one one-key login trace event and hands it to Reporter. Each event
 * starts with traceKey "onekey"; setAction and setFilter add fields through chained calls, and
 * start must precede reportElapsed for the elapsed time to mean anything.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.onekey.main.MNC;

import java.util.HashMap;
import java.util.Map;

public class LoginEvent {
    public static final String PRE_LOGIN = "pre_login";
    public static final String LOGIN = "login";
    private final Map<String, String> params;
    private long startTime;

    public LoginEvent() {
        params = new HashMap<>();
        params.put("traceKey", "onekey");
    }

    public LoginEvent setAction(String action) {
        params.put("action", action);
        return this;
    }

    public LoginEvent start() {
        startTime = System.currentTimeMillis();
        return this;
    }

    public void reportElapsed() {
        // Without start, startTime stays 0 and tc becomes the whole current epoch time. Example:
        // start at 1000 ms and report at 1350 ms gives tc "350".
        params.put("tc", String.valueOf(System.currentTimeMillis() - startTime));
        Reporter.report(params);
    }

    public LoginEvent setFilter(String stage, String action) {
        // Example: setFilter("pre_login", "show") yields "pre_login:" plus MNC.mnType() plus
        // ":show".
        String filter = stage + ":" + MNC.mnType() + ":" + action;
        params.put("filter", filter);
        return this;
    }

    public void report() {
        Reporter.report(params);
    }
}

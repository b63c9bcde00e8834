package cn.m4399.operate;

import android.text.TextUtils;

/**
 * One request of the interceptor chain: its url and how often it may be sent again.
 */
public class Request2 {
    private static final int MAX_RETRIES = 1;

    private final String url;
    private int retries;

    public Request2(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * True while a retry is left; each true answer uses one up.
     */
    public boolean canRetry() {
        // Post-increment: 0 < 1 passes and counts up to 1; every later call fails, so one retry in
        // all.
        return retries++ < MAX_RETRIES;
    }

    /**
     * Only a request with a url may be sent.
     */
    public boolean isAllowed() {
        return !TextUtils.isEmpty(url);
    }
}

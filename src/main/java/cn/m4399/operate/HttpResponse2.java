/*
 * Holds an HTTP status, headers and body, with getters that never return null and a check for 301
 * or 302 redirects.
 */
package cn.m4399.operate;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpResponse2 {

    private int statusCode;
    private Map<String, List<String>> headers;
    private String body;

    public HttpResponse2(int statusCode, Map<String, List<String>> headers, String body) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, List<String>> getHeaders() {
        // When headers are null, each call returns a new empty map, so changes made to it are not
        // kept.
        return headers != null ? headers : new HashMap<String, List<String>>();
    }

    public String getBody() {
        return body != null ? body : "";
    }

    public boolean isRedirect() {
        // Only 302 and 301 count; 303, 307 and 308 return false.
        return statusCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                statusCode == HttpURLConnection.HTTP_MOVED_PERM;
    }
}

package cn.m4399.operate;

import java.util.List;

/**
 * Makes the next request of a redirect. No fallback host is known here, so getFallbackUrl is empty
 * and RetryInterceptor does not fall back.
 */
public class Redirector {

    /**
     * A request to the response's Location; without one the new request has no url and is not
     * allowed.
     */
    public Request2 redirect(Request2 request, HttpResponse2 response, DataCache dataCache) {
        List<String> location = response.getHeaders().get("Location");
        // Only the first Location value is followed, and it is passed on unchanged.
        return new Request2(location != null && !location.isEmpty() ? location.get(0) : null);
    }

    public Request2 fallback(Request2 request, HttpResponse2 response, DataCache dataCache) {
        // The empty fallback url makes this request not allowed.
        return new Request2(getFallbackUrl());
    }

    public String getFallbackUrl() {
        return "";
    }
}

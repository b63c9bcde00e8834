/*
 * Wraps the next interceptor with retry and redirect handling. proceed passes the request on with
 * a wrapping dispatcher. A redirect response, or failing that a nonempty fallback URL from
 * Redirector, builds a new request and re-enters proceed. An error is resent while
 * request.canRetry() allows it, and anything else reaches the original callback. With no next
 * interceptor, proceed does nothing and the callback is never called.
 */
package cn.m4399.operate;

import android.text.TextUtils;

/**
 * 重试拦截器和重定向拦截器
 */
public class RetryInterceptor implements ResultCallback {

    private final Redirector redirector = new Redirector();
    private ResultCallback nextInterceptor;
    /**
     * Overwritten on every proceed call, including nested retries and redirects.
     */
    private ResultDispatcher chainCallback;

    @Override
    public void onResult(
            final Request2 request, final ResultDispatcher callback, final DataCache dataCache) {
        proceed(request, callback, dataCache);
    }

    public void setNextInterceptor(ResultCallback interceptor) {
        nextInterceptor = interceptor;
    }

    public void proceed(final Request2 request, final ResultDispatcher callback, final DataCache dataCache) {
        if (nextInterceptor != null) {
            chainCallback = new ResultDispatcher() {
                @Override
                public void dispatch(HttpResponse2 response) {
                    if (response.isRedirect()) {
                        // Okay, just redirect it.
                        Request2 newRequest = redirector.redirect(request, response, dataCache);
                        proceed(newRequest, callback, dataCache);
                    } else if (!TextUtils.isEmpty(redirector.getFallbackUrl())) {
                        // Not redirected, but a fallback url is available
                        Request2 newRequest = redirector.fallback(request, response, dataCache);
                        proceed(newRequest, callback, dataCache);
                    } else {
                        // Big pity, finally give up.
                        callback.dispatch(response);
                    }
                }

                @Override
                public void dispatch(ErrorResult errorResult) {
                    if (request.canRetry()) {
                        CmccLog.logError("RetryAndRedirectInterceptor",
                                "retry: " + request.getUrl());
                        // Resends the same request object, so the loop ends only once canRetry
                        // returns false.
                        proceed(request, callback, dataCache);
                    } else {
                        callback.dispatch(errorResult);
                    }
                }
            };
            // A request that isAllowed rejects never reaches the next interceptor and gets an
            // error result directly.
            if (request.isAllowed()) {
                nextInterceptor.onResult(request, chainCallback, dataCache);
            } else {
                callback.dispatch(ErrorResult.of(200025));
            }
        }
    }
}

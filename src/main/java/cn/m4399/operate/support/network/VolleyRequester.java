/*
 * Adapts a NetworkRequest to Volley: send logs the request and queues an ApiRequest on the shared
 * queue, which takes its method, URL, body params, headers and retry policy from that
 * NetworkRequest. A network response becomes an HttpResponse2 that is logged and then delivered as
 * OK only when the status was 200, otherwise as BAD with the same response. Volley errors reach
 * the same callback through VolleyClient.parseVolleyError, so the callback gets its single
 * AlResult from either the error listener or deliverResponse.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

public class VolleyRequester {
    public void send(NetworkRequest request, ResultCallback<HttpResponse2> callback) {
        request.logRequest();
        NetworkInitializer.requestQueue.add(new ApiRequest(request, callback));
    }

    private static class ApiRequest extends Request<HttpResponse2> {
        final NetworkRequest request;
        final ResultCallback<HttpResponse2> callback;

        ApiRequest(final NetworkRequest request, final ResultCallback<HttpResponse2> callback) {
            // The error listener is built inside the super constructor call, so it captures the
            // constructor parameter callback rather than the field, which is not assigned until
            // after super returns.
            super(request.getMethodValue(), request.buildUrl(), new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.onResult(new AlResult<HttpResponse2>(VolleyClient.parseVolleyError(error)));
                }
            });
            this.request = request;
            this.callback = callback;
            setRetryPolicy(NetworkInitializer.retryPolicy);
        }

        @Override
        protected Map<String, String> getParams() {
            return request.getBodyParams();
        }

        @Override
        public Map<String, String> getHeaders() {
            // Copies the request headers into a fresh HashMap on each call instead of handing out
            // the request's own map.
            return new HashMap<>(request.getHeaders());
        }

        @Override
        protected Response<HttpResponse2> parseNetworkResponse(NetworkResponse response) {
            // Make result info.
            HttpResponse2 result = new HttpResponse2();
            // hasBody is set only for status 200, so a 204, for example, still parses successfully
            // here but deliverResponse later reports it as BAD.
            result.setStatusCode(response.statusCode).
                    setHasBody(response.statusCode == 200).
                    setHeaders(response.headers).
                    setBody(response.data, response.data.length);

            result.logResponse();
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected synchronized void deliverResponse(HttpResponse2 response) {
            AlResult<HttpResponse2> result;
            if (response.hasBodyFlag()) {
                result = new AlResult<>(AlResult.OK, response);
            } else {
                result = new AlResult<>(AlResult.BAD, response);
            }
            callback.onResult(result);
        }
    }
}

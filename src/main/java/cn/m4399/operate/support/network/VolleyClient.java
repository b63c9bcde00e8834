/*
 * Runs NetworkRequests asynchronously on a Volley queue and reports typed AlResults to a
 * ResultCallback. enqueue logs the request and adds a JsonVolleyRequest, which copies body params
 * and headers from the NetworkRequest and decodes the response body into a JSONObject. It then
 * delivers that object through HttpResponse2.parseResult with the saved HTTP status. Any
 * VolleyError, including a body that is not JSON, goes to parseVolleyError, which maps the error
 * type to the same 181–188 codes that HttpExecutor uses.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VolleyClient {
  /**
   * Logs the failed response, decoded with its Content-Type charset, when the server sent one,
   * then picks a code by error type.
   */
  static AlResult<?> parseVolleyError(VolleyError error) {
    error.printStackTrace();

    NetworkResponse response = error.networkResponse;
    if (response != null) {
      // Decoding problems only skip this log line and never change the returned result.
      try {
        String rawBody = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        Logger.debugFormat("\nVolleyError: %s, \n\tContent-length: %s \n\tNetworkTime(ms): %s "
                + "\n\tHeaders:%s \n\tBody: %s",
            response.statusCode, rawBody.length(), error.getNetworkTimeMs(), response.headers, rawBody);
      } catch (Exception ignored) {
      }
    } else {
      Logger.debugFormat("VolleyError: NetworkTime %s ms", error.getNetworkTimeMs());
    }

    // The order matters because Volley's NoConnectionError is a subclass of NetworkError and
    // ClientError is a subclass of ServerError. Checking the parent types first would hide the
    // more specific codes.
    if (error instanceof AuthFailureError) {
      return new AlResult<>(181, false,
          ResourceUtils.getStringId("m4399_network_error_auth_failure"));
    } else if (error instanceof ClientError) {
      return new AlResult<>(182, false,
          ResourceUtils.getStringId("m4399_network_error_client"));
    } else if (error instanceof NoConnectionError) {
      return new AlResult<>(184, false,
          ResourceUtils.getStringId("m4399_network_error_no_connection"));
    } else if (error instanceof NetworkError) {
      return new AlResult<>(183, false,
          ResourceUtils.getStringId("m4399_network_error_network"));
    } else if (error instanceof ParseError) {
      return new AlResult<>(185, false,
          ResourceUtils.getStringId("m4399_network_error_parse"));
    } else if (error instanceof ServerError) {
      return new AlResult<>(186, false,
          ResourceUtils.getStringId("m4399_network_error_server"));
    } else if (error instanceof TimeoutError) {
      return new AlResult<>(187, false,
          ResourceUtils.getStringId("m4399_network_error_timeout"));
    } else {
      // Any other error type, such as a plain VolleyError, gets the generic code 188.
      return new AlResult<>(188, false,
          ResourceUtils.getStringId("m4399_network_error_normal"));
    }
  }

  public <T extends ResponseParser> void enqueue(NetworkRequest request, Class<T> responseType, final
  ResultCallback<T> callback) {
    request.logRequest();
    // Relies on NetworkInitializer.requestQueue already holding a queue; the constructor likewise
    // reads NetworkInitializer.retryPolicy.
    NetworkInitializer.requestQueue.add(new JsonVolleyRequest<>(request, responseType, callback));
  }

  private static class JsonVolleyRequest<T extends ResponseParser> extends Request<JSONObject> {
    final Class<T> responseClass;
    final ResultCallback<T> callback;
    final NetworkRequest request;
    /**
     * Written in parseNetworkResponse and read in deliverResponse, because Volley passes only the
     * parsed JSON on to delivery.
     */
    int statusCode;

    JsonVolleyRequest(NetworkRequest request, Class<T> responseClass, final ResultCallback<T> callback) {
      // This listener receives both transport failures and the ParseErrors returned by
      // parseNetworkResponse.
      super(request.getMethodValue(), request.buildUrl(), new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          // Give the error result to callback.
          callback.onResult(new AlResult<>(parseVolleyError(error)));
        }
      });
      this.request = request;
      this.responseClass = responseClass;
      this.callback = callback;
      // Fill with global settings.
      setRetryPolicy(NetworkInitializer.retryPolicy);
    }

    @Override
    protected Map<String, String> getParams() {
      // Volley form-encodes these as the request body; when the map is null or empty, Volley sends
      // no body.
      return request.getBodyParams();
    }

    @Override
    public Map<String, String> getHeaders() {
      // Return a copy of the request headers.
      return new HashMap<>(request.getHeaders());
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
      try {
        String rawBody;
        // A HEAD response carries no body, so an empty JSON object is parsed instead, which lets
        // HEAD requests succeed.
        if (request.getMethodValue() == Request.Method.HEAD) {
          rawBody = "{}";
        } else {
          rawBody = new String(response.data, HttpHeaderParser.parseCharset(response.headers,
              "UTF-8"));
        }

        Logger.debugFormat("\nResponse: %s, \n\tContent-length: %s \n\tHeaders:%s \n\tBody: %s",
            response.statusCode, rawBody.length(), response.headers, rawBody);
        statusCode = response.statusCode;
        // Invalid JSON in a non-HEAD body lands in the JSONException branch and reaches the
        // callback as code 185.
        return Response.success(new JSONObject(rawBody), HttpHeaderParser.parseCacheHeaders(response));
      } catch (UnsupportedEncodingException e) {
        return Response.error(new ParseError(e));
      } catch (JSONException je) {
        return Response.error(new ParseError(je));
      }
    }

    @Override
    protected synchronized void deliverResponse(JSONObject response) {
      if (callback != null) {
        // Success or failure is decided here by the ResponseParser, using the HTTP status saved
        // above rather than Volley's own judgement.
        AlResult<T> result = HttpResponse2.parseResult(statusCode, response, responseClass);
        callback.onResult(result);
      }
    }
  }
}

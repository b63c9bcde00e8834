/*
 * Describes one HTTP request as a chainable builder: a factory picks GET, HEAD or POST, then the
 * setters collect the base url, query params, headers and body params. The same object can run
 * synchronously through HttpExecutor, returning an HttpResponse2 or an AlResult. It can also be
 * handed to Volley through VolleyClient or VolleyRequester for a callback. The query and body maps
 * are created lazily on the first add, so either may still be null when read.
 */
package cn.m4399.operate.support.network;

import android.text.TextUtils;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NetworkRequest {
  public static final int DEFAULT_CONNECT_TIMEOUT = 45 * 1000;
  public static final int DEFAULT_READ_TIMEOUT = 45 * 1000;

  /**
   * Fixed at construction by the factory; HttpExecutor and the Volley request read its value to
   * choose the HTTP verb.
   */
  final Method method;
  // base url
  String url;
  // query string params, appended to the url.
  Map<String, String> queryParams;
  // request headers
  final HeaderMap headers;
  // post params
  Map<String, String> bodyParams;

  private NetworkRequest(Method method) {
    this.method = method;
    this.headers = HeaderMap.create();
  }

  public static NetworkRequest get() {
    return new NetworkRequest(Method.GET);
  }

  public static NetworkRequest head() {
    return new NetworkRequest(Method.HEAD);
  }

  public static NetworkRequest post() {
    return new NetworkRequest(Method.POST);
  }

  /**
   * Creates the map on first use and returns it, so callers must store the return value. Empty or
   * null keys are dropped, and an empty or null value is stored as "", so addQueryParam("page",
   * null) yields page="".
   */
  static Map<String, String> putParam(Map<String, String> params, String key, String val) {
    if (null == params) {
      params = new HashMap<String, String>();
    }

    if (!TextUtils.isEmpty(key)) {
      if (TextUtils.isEmpty(val)) {
        val = "";
      }
      params.put(key, val);
    }

    return params;
  }

  /**
   * Entries from params2 overwrite equal keys in params1, and a null params2 still yields a
   * non-null map.
   */
  static Map<String, String> putParams(Map<String, String> params1, Map<String, String> params2) {
    if (null == params1) {
      params1 = new HashMap<String, String>();
    }

    if (null != params2) {
      params1.putAll(params2);
    }

    return params1;
  }

  /**
   * Builds a JSON-looking string of the body params for the POST log only; it is not what gets
   * sent. Values made only of digits are written unquoted and others are quoted, so {uid="42",
   * name="ab"} logs as {"uid":42, "name":"ab"}, in the map's iteration order.
   */
  private static String toJsonBody(NetworkRequest request) {
    if (request.bodyParams == null) return "{}";

    Iterator it = request.bodyParams.entrySet().iterator();
    if (!it.hasNext()) return "{}";

    StringBuilder sb = new StringBuilder();
    sb.append('{');
    for (; ; ) {
      Map.Entry e = (Map.Entry) it.next();

      String value = "";
      String mapValue = (String) e.getValue();
      // Checked before isDigitsOnly because an empty string counts as digits-only and would
      // otherwise be written as nothing.
      if (TextUtils.isEmpty(mapValue)) {
        value = "\"\"";
      } else if (TextUtils.isDigitsOnly(mapValue)) {
        value = mapValue;
      } else {
        value = '"' + mapValue + '"';
      }

      sb.append('"').append((String) e.getKey()).append('"')
          .append(':')
          .append(value);
      // Returning inside the loop closes the brace after the last entry and avoids a trailing
      // comma.
      if (!it.hasNext()) return sb.append('}').toString();
      sb.append(',').append(' ');
    }
  }

  /**
   * The url of this request. Including the host and path.
   *
   * @return Chainable request itself.
   */
  public NetworkRequest setUrl(String url) {
    this.url = url;
    return this;
  }

  /**
   * Append a query param to the end of the url.
   *
   * @param key   Query key
   * @param value Query value
   * @return Chainable request itself.
   */
  public NetworkRequest addQueryParam(String key, String value) {
    this.queryParams = putParam(this.queryParams, key, value);
    return this;
  }

  /**
   * Append a group of query params to the end of the url.
   *
   * @param param A set form of params.
   * @return Chainable request itself.
   */
  public NetworkRequest addQueryParams(Map<String, String> param) {
    this.queryParams = putParams(this.queryParams, param);
    return this;
  }

  public NetworkRequest addHeader(String key, String value) {
    headers.put(key, value);
    return this;
  }

  public NetworkRequest addHeaders(Map<String, String> headers) {
    this.headers.putAll(headers);
    return this;
  }

  /**
   * Copies the given entries into the existing headers instead of replacing the field, which is
   * final.
   */
  public NetworkRequest setHeaders(HeaderMap headers) {
    this.headers.putAll(headers.toMap());
    return this;
  }

  public NetworkRequest addBodyParam(String key, String value) {
    // Unlike addBodyParams, a null value is skipped here instead of being stored.
    if (!TextUtils.isEmpty(key) && value != null) {
      this.bodyParams = putParam(this.bodyParams, key, value);
    }
    return this;
  }

  public NetworkRequest addBodyParams(Map<String, ?> params) {
    Map<String, String> values = new HashMap<String, String>();
    if (null != params) {
      for (Map.Entry<String, ?> entry : params.entrySet()) {
        // Null values are kept as null entries here, not turned into "" as putParam would do.
        values.put(entry.getKey(), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
      }
    }
    this.bodyParams = putParams(this.bodyParams, values);
    return this;
  }

  String contentType() {
    return "application/x-www-form-urlencoded; charset=UTF-8";
  }

  public int getMethodValue() {
    return this.method.value();
  }

  public String buildUrl() {
    return Method.joinParams(this.url, this.queryParams);
  }

  public Map<String, String> getHeaders() {
    return headers.toMap();
  }

  public Map<String, String> getBodyParams() {
    return this.bodyParams;
  }

  /**
   * Runs on the calling thread and blocks until HttpExecutor returns the response.
   */
  public HttpResponse2 execute() {
    return new HttpExecutor().execute(this);
  }

  public <T extends ResponseParser> AlResult<T> executeAs(Class<T> responseType) {
    return new HttpExecutor().execute(this).toResult(responseType);
  }

  /**
   * Queues the request through VolleyClient, which parses the JSON body into responseType and
   * reports through cb.
   */
  public <T extends ResponseParser> void executeAsync(Class<T> responseType, ResultCallback<T> cb) {
    new VolleyClient().enqueue(this, responseType, cb);
  }

  public void executeAsync(ResultCallback<HttpResponse2> callback) {
    new VolleyRequester().send(this, callback);
  }

  public void logRequest() {
    HashMap<String, String> headers = this.headers.toMap();
    // Only POST logs a body, rendered by toJsonBody.
    if (this.method.equals(Method.POST)) {
      Logger.debugFormat("\n%s %s\n \tHeaders:%s\n \tBody: %s", this.method.name, buildUrl(), headers,
          toJsonBody(this));
    } else {
      Logger.debugFormat("\n%s %s\n \tHeaders:%s", this.method.name, buildUrl(), headers);
    }
  }
}

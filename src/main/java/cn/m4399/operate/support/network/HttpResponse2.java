/*
 * Holds the outcome of one HTTP call made by HttpExecutor: a status code (0 on success, otherwise
 * one of the 181–187 codes), the HTTP response code, the first value of each header, and the body
 * bytes. HttpExecutor fills it through the package-private chained setters. Callers then read it
 * as raw bytes, as a string decoded with the charset from Content-Type, as JSON, or as an AlResult
 * built by a ResponseParser. getMessage turns the status code into a user-facing string through
 * ERROR_MESSAGES.
 */
package cn.m4399.operate.support.network;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.ClassInstances;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.OperateSdk;
import cn.m4399.operate.support.ResourceUtils;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponse2 {
  /**
   * Maps each internal status code to the string resource shown by getMessage. These are the same
   * codes HttpExecutor and VolleyClient assign, and 188 has no entry, so it gets the fallback that
   * getMessage passes to opt.
   */
  public static final ChainedMap<Integer, Integer> ERROR_MESSAGES = new ChainedMap<Integer, Integer>()
      .chain(181,
          ResourceUtils.getStringId("m4399_network_error_auth_failure"))
      .chain(182,
          ResourceUtils.getStringId("m4399_network_error_client"))
      .chain(184,
          ResourceUtils.getStringId("m4399_network_error_no_connection"))
      .chain(183,
          ResourceUtils.getStringId("m4399_network_error_network"))
      .chain(185,
          ResourceUtils.getStringId("m4399_network_error_parse"))
      .chain(186,
          ResourceUtils.getStringId("m4399_network_error_server"))
      .chain(187,
          ResourceUtils.getStringId("m4399_network_error_timeout"));

  /**
   * 0 means the request succeeded; nonzero values are the 181–187 codes HttpExecutor sets on
   * failure.
   */
  private int statusCode;
  /**
   * Raw HTTP status from the server, e.g. 404; it stays 0 when no response code was read.
   */
  private int responseCode;
  private Map<String, String> headers;
  /**
   * HttpExecutor sets this to true whenever the response code is accepted, even when no body is
   * expected, and getBodyJson only tries to parse when it is true.
   */
  private boolean hasBody = false;
  // -1 when the length is unknown.
  private long contentLength = 0;
  /**
   * Starts as an empty array rather than null, so logResponse and getContentLength can read its
   * length before any body is stored.
   */
  private byte[] body = new byte[0];

  private String getContentType() {
    if (headers != null) {
      // The lookup is an exact, case-sensitive map key, so a header stored under another casing
      // yields "" and getCharset falls back to UTF-8.
      String contentType = headers.get("Content-Type");
      if (!TextUtils.isEmpty(contentType)) {
        return contentType;
      }
    }
    return "";
  }

  static <T extends ResponseParser> AlResult<T> parseResult(int responseHttpCode,
                                                            JSONObject bodyJson,
                                                            Class<T> responseType) {
    T response = ClassInstances.newInstance(responseType);
    // A missing parser instance or a body that is not JSON both end in the code 188 result at the
    // bottom.
    if (null != response && null != bodyJson) {
      if (response.isSuccess(responseHttpCode, bodyJson)) {
        // The payload may be wrapped in a "result" object; when that is absent, the whole body is
        // handed to parse.
        JSONObject result = bodyJson.optJSONObject("result");
        if (null == result) {
          result = bodyJson;
        }
        response.parse(result);

        String message = bodyJson.optString("message", "success");
        // The success code comes from the body's "code" field and is 0 when that field is missing.
        return new AlResult<T>(bodyJson.optInt("code"), true, message, response);
      } else {
        String message = bodyJson.optString("message", ResourceUtils
            .getString3(ResourceUtils.getStringId("m4399_network_error_normal")));
        // A body without "code", or with a JSON null there, reports 188, so a failure never
        // carries the zero code.
        return new AlResult<T>(bodyJson.isNull("code") ? 188 : bodyJson.optInt("code"), false, message);
      }
    }

    return new AlResult<T>(188, false, ResourceUtils.getStringId("m4399_network_error_parse"));
  }

  HttpResponse2 setStatusCode(int code) {
    statusCode = code;
    return this;
  }

  HttpResponse2 setResponseCode(int code) {
    this.responseCode = code;
    return this;
  }

  HttpResponse2 setHasBody(boolean hasBody) {
    this.hasBody = hasBody;
    return this;
  }

  HttpResponse2 setHeaders(Map<String, String> headers) {
    this.headers = headers;
    return this;
  }

  HttpResponse2 setBody(byte[] body, long length) {
    this.body = body;
    this.contentLength = length;
    return this;
  }

  public final int getStatusCode() {
    return statusCode;
  }

  public int getResponseCode(){
    return responseCode;
  }

  boolean hasBodyFlag() {
    return hasBody;
  }

  /**
   * @return The message of status code.
   */
  public String getMessage() {
    if (statusCode == 0) {
      return "success";
    } else {
      // Codes without an entry, such as 188, resolve to the generic network-error string.
      int resId = ERROR_MESSAGES.opt(statusCode, ResourceUtils.getStringId("m4399_network_error_normal"));
      return OperateSdk.getAppContext().getString(resId);
    }
  }

  public final Map<String, String> getHeaders() {
    return headers;
  }

  public final long getContentLength() {
    // HttpURLConnection.getContentLength gives -1 when the length is unknown, so the number of
    // bytes actually read is reported instead; for a 2048-byte chunked body this returns 2048.
    if (contentLength == -1) {
      return body.length;
    }
    return contentLength;
  }

  public final byte[] getRawBody() {
    return body;
  }

  /**
   * Returns the data extracted from the response, decoded, as a string. This will be null if no data
   * is present.
   */
  public String getBodyString() {
    try {
      if (body == null) {
        return null;
      }
      return new String(body, getCharset());
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Returns the response body as JSONObject. This will be null if no json object is present in stream.
   */
  public JSONObject getBodyJson() {
    if (hasBodyFlag()) {
      try {
        // A response with no body keeps the empty array, and parsing "" throws, so such responses
        // return null here.
        return new JSONObject(getBodyString());
      } catch (JSONException e) {
        e.printStackTrace();
        return null;
      }
    }
    return null;
  }

  /**
   * Convert the body json to a result that holds a model of the given type.
   *
   * @return a {@link AlResult} object that contains a model of the responseType.
   */
  public <T extends ResponseParser> AlResult<T> toResult(Class<T> responseType) {
    // Passes the raw HTTP code rather than statusCode, so a parser's isSuccess can test values
    // such as 200.
    return parseResult(responseCode, getBodyJson(), responseType);
  }

  /**
   * Get character set from the HTTP response. We only care about 'charset' tag in HTTP, not the in
   * HTML.
   */
  String getCharset() {
    String contentType = getContentType();
    if (contentType != null && !TextUtils.isEmpty(contentType)) {
      // Example: "application/json; charset=GBK" splits into "application/json" and "
      // charset=GBK". The second field is trimmed and split on "=" into ["charset", "GBK"], so
      // "GBK" is returned. Index 0 is skipped because it holds the media type.
      String[] fields = contentType.split(";", 0);
      for (int i = 1; i < fields.length; ++i) {
        String[] pair = fields[i].trim().split("=", 0);
        if (pair.length == 2) {
          // The key match is case-sensitive, and a parameter without exactly one "=" is ignored;
          // both cases leave the UTF-8 default.
          if (pair[0].equals("charset")) {
            return pair[1];
          }
        }
      }
    }
    return "UTF-8";
  }

  public void logResponse() {
    String contentType = getContentType();
    // Image bodies are not decoded into the log, since turning binary bytes into a string would
    // only print noise.
    if (contentType.contains("image")) {
      Logger.debugFormat("\nResponse: %s, \n\tContent-length: %s(%s) \n\tHeaders:%s", this.statusCode,
          this.contentLength, this.body.length, this.headers);
    } else {
      Logger.debugFormat("\nResponse: %s, \n\tContent-length: %s(%s) \n\tHeaders:%s \n\tBody: %s",
          this.statusCode, this.contentLength, this.body.length, this.headers, getBodyString());
    }
  }

  @NonNull
  @Override
  public String toString() {
    return "Response{" +
        "mStatusCode=" + statusCode +
        ", mHeaders=" + headers +
        ", mContentLength=" + contentLength +
        '}';
  }
}

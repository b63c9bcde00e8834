package cn.m4399.operate.support.network;

import android.text.TextUtils;

import com.android.volley.Request;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP methods, valued with Volley's Request.Method codes.
 */
public enum Method {
  GET("GET", Request.Method.GET),
  HEAD("HEAD", Request.Method.HEAD),
  POST("POST", Request.Method.POST);

  // System property that points every server host at another one, e.g. http://127.0.0.1:41234.
  static final String SERVER_PROPERTY = "m4399.operate.server";

  final String name;
  private final int value;

  Method(String name, int value) {
    this.name = name;
    this.value = value;
  }

  public int value() {
    return value;
  }

  /**
   * Form-encodes the params in UTF-8, e.g. {a=1, b=x y} gives "a=1&b=x+y".
   */
  private static String encode(Map<String, String> params) {
    StringBuilder sb = new StringBuilder();
    try {
      for (Map.Entry<String, String> entry : params.entrySet()) {
        if (sb.length() > 0) {
          sb.append('&');
        }
        // A null value is sent empty: {a=null} gives "a=".
        String value = entry.getValue() == null ? "" : entry.getValue();
        sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
            .append(URLEncoder.encode(value, "UTF-8"));
      }
    } catch (UnsupportedEncodingException e) {
      // UTF-8 is always supported by Java, so this is not reached.
      e.printStackTrace();
    }
    return sb.toString();
  }

  /**
   * Appends the params as a query string. When the server property is set, its scheme and
   * authority replace the url's own; path and query stay.
   */
  public static String joinParams(String url, Map<String, String> params) {
    String server = System.getProperty(SERVER_PROPERTY);
    if (!TextUtils.isEmpty(server) && url != null) {
      url = url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/?#]*", server);
    }
    if (params == null || params.isEmpty()) {
      return url;
    }
    // A URL that already has a query gets '&': "/a?x=1" with {y=2} gives "/a?x=1&y=2".
    return url + (url.contains("?") ? '&' : '?') + encode(params);
  }

  /**
   * Opens the connection of the request and, for POST, writes its body params.
   */
  HttpURLConnection openConnection(NetworkRequest request) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) new URL(request.buildUrl()).openConnection();
    conn.setConnectTimeout(NetworkRequest.DEFAULT_CONNECT_TIMEOUT);
    conn.setReadTimeout(NetworkRequest.DEFAULT_READ_TIMEOUT);
    conn.setRequestMethod(name);
    conn.setUseCaches(false);
    // Request properties must be set before getOutputStream, which connects.
    for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
      conn.setRequestProperty(header.getKey(), header.getValue());
    }

    if (this == POST) {
      conn.setDoOutput(true);
      // Set after the request's headers, so it replaces a Content-Type given there.
      conn.setRequestProperty("Content-Type", request.contentType());
      Map<String, String> body = request.getBodyParams();
      // A null body still sends a POST, with zero bytes.
      byte[] bytes = (body == null ? "" : encode(body)).getBytes("UTF-8");
      OutputStream out = conn.getOutputStream();
      try {
        out.write(bytes);
      } finally {
        // The body is closed here; reading the response is left to the caller.
        out.close();
      }
    }
    return conn;
  }
}

package cn.m4399.operate.support.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Use {@link HttpURLConnection} to execute the network request.
 */
class HttpExecutor {
  private static final int HTTP_CONTINUE = 100;
  private static final int BUFFER_SIZE = 0x4000; // 16k

  /**
   * Turns an HTTP status into an internal code; 0 means the response is handled as success. 3xx
   * and 1xx also map to 0.
   */
  private static int toErrorCode(int httpStatusCode) {
    switch (httpStatusCode) {
      // getResponseCode returns -1 when no valid HTTP response could be read.
      case -1:
        return 183;
      case HttpURLConnection.HTTP_UNAUTHORIZED:
      case HttpURLConnection.HTTP_FORBIDDEN:
        return 181;
      default:
        if (httpStatusCode >= HttpURLConnection.HTTP_BAD_REQUEST
            && httpStatusCode <= 499) {
          return 182;
        } else if (httpStatusCode >= HttpURLConnection.HTTP_INTERNAL_ERROR
            && httpStatusCode <= 599) {
          return 186;
        }
    }
    return 0;
  }

  private static boolean hasResponseBody(int method, int responseHttpCode) {
    // If the request method is {@link Method#HEAD},
    // or the response is HTTP 1xx, HTTP 204 No Content,
    // or HTTP 304 Not Modified, the body must be empty.
    return method != Method.HEAD.value()
        && !(HTTP_CONTINUE <= responseHttpCode && responseHttpCode < HttpURLConnection.HTTP_OK)
        && responseHttpCode != HttpURLConnection.HTTP_NO_CONTENT
        && responseHttpCode != HttpURLConnection.HTTP_NOT_MODIFIED;
  }

  /**
   * For error statuses getInputStream throws; the error stream holds the body in that case and may
   * itself be null.
   */
  private InputStream getStream(HttpURLConnection conn) {
    InputStream stream = null;
    try {
      stream = conn.getInputStream();
    } catch (IOException e) {
      e.printStackTrace();
      stream = conn.getErrorStream();
    }
    return stream;
  }


  public HttpResponse2 execute(NetworkRequest request) {
    request.logRequest();

    HttpURLConnection conn = null;
    try {
      // Any failure to open, including a thrown exception, is reported as 184, the code for no
      // connection.
      conn = request.method.openConnection(request);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (conn == null) {
      return new HttpResponse2().setStatusCode(184);
    }

    final HttpURLConnection bufConn = conn;
    HttpResponse2 httpResponse = new HttpResponse2();

    InputStream in = null;
    // Read the body into byte array.
    ByteArrayOutputStream bodyArray = null;
    try {
      // 1.Get the HTTP status code first.
      int responseHttpCode = bufConn.getResponseCode();
      // Check the error first.
      if (toErrorCode(responseHttpCode) == 0) {
        // Save headers and make them accessible.
        HashMap<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : bufConn.getHeaderFields().entrySet()) {
          if (entry.getKey() == null) {
            continue;
          }
          // Only the first value of repeated headers is kept; the entry with a null key is the
          // status line and is skipped.
          headers.put(entry.getKey(), entry.getValue().get(0));
        }

        // Store headers and response code.
        httpResponse.setHeaders(headers).setResponseCode(responseHttpCode);

        // 2.Open and read the body if it is possible.
        if (hasResponseBody(request.method.value(), responseHttpCode)) {
          in = getStream(bufConn);
          if (in == null) {
            return httpResponse.setStatusCode(183);
          }
          // Read the whole body.
          bodyArray = new ByteArrayOutputStream();
          byte[] buf = new byte[BUFFER_SIZE];
          int count;
          while ((count = in.read(buf)) != -1) {
            bodyArray.write(buf, 0, count);
          }
          // Store the body and its declared length.
          httpResponse.setBody(bodyArray.toByteArray(), bufConn.getContentLength()).setHasBody(true);
        } else {
          // No body is expected for this response.
          httpResponse.setStatusCode(0).setHasBody(true);
          httpResponse.logResponse();
          return httpResponse;
        }
      } else {
        // Error responses carry no headers or body.
        return httpResponse.setStatusCode(toErrorCode(responseHttpCode)).setResponseCode(responseHttpCode);
      }
    } catch (UnknownHostException e) {
      e.printStackTrace();
      httpResponse.setStatusCode(184);
    } catch (SocketTimeoutException e) {
      e.printStackTrace();
      httpResponse.setStatusCode(187);
    } catch (IOException e) {
      e.printStackTrace();
      httpResponse.setStatusCode(185);
    } finally {
      try {
        if (in != null) {
          in.close();
        }
        // disconnect runs even if closing the stream throws first; only a failure in disconnect
        // itself stops bodyArray.close.
        bufConn.disconnect();
        if (bodyArray != null) {
          bodyArray.close();
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    httpResponse.logResponse();
    return httpResponse;
  }
}

package cn.m4399.operate.support.network;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;

/**
 * The shared Volley queue and retry policy of all queued requests.
 */
public class NetworkInitializer {
  public static RequestQueue requestQueue;
  /**
   * Shared by every request: no retry and no backoff, so its counters never change a timeout.
   */
  public static final RetryPolicy retryPolicy =
      new DefaultRetryPolicy(NetworkRequest.DEFAULT_READ_TIMEOUT, 0, 0f);

  public static void init(Context context) {
    // Only the first init creates the queue; later contexts are ignored.
    if (requestQueue == null) {
      requestQueue = Volley.newRequestQueue(context);
    }
  }

  public static void enqueue(Request<?> request) {
    // Fails until init has created the queue.
    requestQueue.add(request);
  }
}

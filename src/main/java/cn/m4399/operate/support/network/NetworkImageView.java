package cn.m4399.operate.support.network;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

/**
 * An ImageView that loads its image from a URL through ImageLoader.
 */
public class NetworkImageView extends ImageView {
  private Request<?> request;

  public NetworkImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setImageUrl(String url) {
    // Each call builds a new loader with Volley's default retry count; the loader binds its
    // request to this view.
    ImageLoader.create(DefaultRetryPolicy.DEFAULT_MAX_RETRIES).load(url).into(this);
  }

  /**
   * A reused view (a list row) drops the load of the image it no longer shows.
   */
  void bind(Request<?> next) {
    // Cancels first, so at most one request is bound at a time.
    cancel();
    request = next;
  }

  void cancel() {
    if (request != null) {
      // Volley delivers no response for a cancelled request.
      request.cancel();
      request = null;
    }
  }
}

/*
 * Loads a bitmap from a URL into an ImageView and answers repeat URLs from one memory cache shared
 * by the whole process. A caller gets a Builder from create, sets the URL, headers, placeholder
 * and error resources, transforms and failure callback, then calls into. into shows the
 * placeholder and answers from the singleton's cache when it can. Otherwise it queues a Volley
 * ImageRequest: on success the bitmap is stored and shown, and on error the error resource is
 * shown and the callback is told. A NetworkImageView is first told to cancel its earlier load and
 * is then bound to the new request.
 */
package cn.m4399.operate.support.network;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads images into views through Volley's ImageRequest, keeping the bitmaps in a memory cache
 * keyed by URL.
 */
public class ImageLoader {
  /**
   * Created lazily under the class lock by getInstance; its only shared state is the bitmap cache,
   * so every Builder reads from and writes to the same cache.
   */
  private static ImageLoader instance;
  private final BitmapMemoryCache memoryCache = new BitmapMemoryCache();

  public static synchronized ImageLoader getInstance() {
    if (instance == null) {
      instance = new ImageLoader();
    }
    return instance;
  }

  /**
   * @param retries How many times a failed load is tried again.
   */
  public static Builder create(int retries) {
    return new Builder(retries);
  }

  /**
   * Turns the loaded bitmap into what the view shows.
   */
  public interface BitmapTransform {
    Drawable transform(BitmapDrawable input);
  }

  /**
   * Bitmaps by URL, bounded to an eighth of the heap.
   */
  public static class BitmapMemoryCache extends LruCache<String, Bitmap> {
    public BitmapMemoryCache() {
      // Runtime.maxMemory is in bytes and sizeOf also returns bytes, so the budget and the entries
      // share one unit: a 256 MiB heap gives 33554432 bytes, and the least recently used bitmaps
      // are evicted past that.
      super((int) (Runtime.getRuntime().maxMemory() / 8));
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
      // Row bytes times height is the size of the pixel buffer: a 100 by 50 ARGB_8888 bitmap has
      // 400 row bytes and weighs 20000.
      return value.getRowBytes() * value.getHeight();
    }

    public void putBitmap(String url, Bitmap bitmap) {
      put(url, bitmap);
    }
  }

  public static class Builder {
    private final int retries;
    /**
     * Handed as is to the request through getHeaders, so a header added after into has queued the
     * request can still reach it; a repeated key keeps the last value.
     */
    private final Map<String, String> headers = new HashMap<String, String>();
    private String url;
    /**
     * Zero means unset for this id and for error: into and fail skip setImageResource when the id
     * is 0.
     */
    private int placeholder;
    private int error;
    private BitmapTransform[] transforms;
    private ResultCallback<Void> callback;

    Builder(int retries) {
      this.retries = retries;
    }

    public Builder load(String url) {
      this.url = url;
      return this;
    }

    public Builder header(String key, String value) {
      headers.put(key, value);
      return this;
    }

    public Builder placeholder(int resId) {
      placeholder = resId;
      return this;
    }

    public Builder error(int resId) {
      error = resId;
      return this;
    }

    public Builder transform(BitmapTransform[] transforms) {
      this.transforms = transforms;
      return this;
    }

    /**
     * @param callback Told when the load fails.
     */
    public Builder callback(ResultCallback<Void> callback) {
      this.callback = callback;
      return this;
    }

    private void show(ImageView view, Bitmap bitmap) {
      Drawable drawable = new BitmapDrawable(view.getResources(), bitmap);
      // Transforms run in array order, each on the previous result; once one returns a drawable
      // that is not a BitmapDrawable, the rest are skipped and that drawable is shown.
      if (transforms != null) {
        for (BitmapTransform transform : transforms) {
          if (drawable instanceof BitmapDrawable) {
            drawable = transform.transform((BitmapDrawable) drawable);
          }
        }
      }
      view.setImageDrawable(drawable);
    }

    /**
     * Reached for an empty URL with AlResult.BAD and from Volley's error listener; the callback
     * hears only of failures, never of a success.
     */
    private void fail(ImageView view, AlResult<Void> result) {
      if (error != 0) {
        view.setImageResource(error);
      }
      if (callback != null) {
        callback.onResult(result);
      }
    }

    public void into(final ImageView view) {
      if (view instanceof NetworkImageView) {
        // The view's earlier load is dropped, even when this one is answered from the cache.
        ((NetworkImageView) view).cancel();
      }
      if (placeholder != 0) {
        view.setImageResource(placeholder);
      }
      // A null or empty URL fails at once, after the placeholder was set, so with an error
      // resource the view ends on the error image.
      if (TextUtils.isEmpty(url)) {
        fail(view, AlResult.BAD);
        return;
      }
      final BitmapMemoryCache cache = getInstance().memoryCache;
      // A hit shows the bitmap synchronously and queues nothing; a miss leaves the placeholder up
      // until the response arrives.
      Bitmap cached = cache.get(url);
      if (cached != null) {
        show(view, cached);
        return;
      }

      // A maximum width and height of 0 ask Volley for the image at its decoded size, so
      // CENTER_INSIDE has no box to scale into.
      ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
        @Override
        public void onResponse(Bitmap bitmap) {
          // The bitmap is cached under the URL before it is shown, so a later into for the same
          // URL takes the cache path.
          cache.putBitmap(url, bitmap);
          show(view, bitmap);
        }
      }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888,
          new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
              fail(view, new AlResult<Void>(VolleyClient.parseVolleyError(volleyError)));
            }
          }) {
        @Override
        public Map<String, String> getHeaders() {
          return headers;
        }
      };
      // retries from create becomes Volley's maximum retries, so a load is tried up to retries
      // plus one times, each with the default timeout grown by the backoff multiplier.
      request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, retries,
          DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
      // Bound before enqueueing, so the view holds the request that its next cancel call must
      // drop.
      if (view instanceof NetworkImageView) {
        ((NetworkImageView) view).bind(request);
      }
      NetworkInitializer.enqueue(request);
    }
  }
}

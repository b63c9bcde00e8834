package cn.m4399.operate.support.network;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A NetworkImageView whose pending load can be released, so the same URL can be loaded again.
 */
public class AllowSameURLNetworkImageView extends NetworkImageView {
  public AllowSameURLNetworkImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Cancels and forgets the bound request. Does nothing when none is bound.
   */
  public void release() {
    cancel();
  }
}

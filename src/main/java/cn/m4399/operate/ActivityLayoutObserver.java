/*
 * Watches one activity's content view for layout changes and the app's lifecycle callbacks for
 * that same activity, and forwards both to a single ActivityStateListener. The constructor
 * attaches the layout listener, but nothing is forwarded until register supplies a listener,
 * because every callback returns early while it is null. Stopping marks the activity as stopped so
 * that a later resume reports it visible again. Destruction reports the activity gone and then
 * unregisters; unregister clears the flag, so register can be called again.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

/** Observe the lifecycle of the hosted {@link Activity} to detect its layout change. */
class ActivityLayoutObserver
    implements Application.ActivityLifecycleCallbacks, View.OnLayoutChangeListener {
  private final View contentView;
  private final Activity activity;

  private boolean registered;
  private boolean stopped;
  private ActivityStateListener listener;

  ActivityLayoutObserver(Activity activity) {
    this.activity = activity;
    // The content view is looked up once here, so the activity's views must already exist when
    // this observer is built.
    this.contentView = activity.findViewById(android.R.id.content);
    this.contentView.addOnLayoutChangeListener(this);
  }

  @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override public void onActivityStarted(Activity activity) {
    if (listener == null || activity != this.activity) {
      return;
    }

    listener.onForeground(activity);
  }

  @Override public void onActivityResumed(Activity activity) {
    // Only a resume of the hosted activity while stopped counts, so returning to it from another
    // screen in the same app reports visible once and clears the stopped flag.
    if (!stopped || listener == null || activity != this.activity) return;

    stopped = false;
    listener.onVisibilityChanged(true, true);
  }

  @Override public void onActivityPaused(Activity activity) {
  }

  @Override public void onActivityStopped(Activity activity) {
    if (listener == null || activity != this.activity) {
      return;
    }

    // Visibility is reported before the stopped flag is set and before the background callback, so
    // the listener sees the hidden state first.
    listener.onVisibilityChanged(false, true);
    stopped = true;
    listener.onBackground(activity);
  }

  @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override public void onActivityDestroyed(Activity activity) {
    if (listener == null || activity != this.activity) {
      return;
    }

    // The listener is told first because unregister below sets it to null.
    listener.onActivityGone(activity);
    unregister();
  }

  @Override public void onLayoutChange(View v, int left, int top, int right, int bottom,
      int oldLeft, int oldTop, int oldRight, int oldBottom) {
    if (listener == null || activity.isFinishing()) {
      return;
    }

    // With no status bar the width and height are reported; otherwise the right and bottom edges
    // are, which include any left or top offset: for left 0, top 72, right 1080, bottom 2340 that
    // gives 1080 by 2340 rather than 1080 by 2268.
    if (NotchHelper.getStatusBarHeight() == 0) {
      listener.onSizeChanged(right - left, bottom - top);
    } else {
      listener.onSizeChanged(right, bottom);
    }
  }

  void register(ActivityStateListener listener) {
    // A second register call is ignored and keeps the first listener.
    if (registered) {
      return;
    }

    this.listener = listener;
    registered = true;
    this.contentView.addOnLayoutChangeListener(this);
    this.activity.getApplication().registerActivityLifecycleCallbacks(this);
  }

  void unregister() {
    registered = false;
    listener = null;
    this.contentView.removeOnLayoutChangeListener(this);
    this.activity.getApplication().unregisterActivityLifecycleCallbacks(this);
  }

  interface SizeListener {
    void onSizeChanged(int w, int h);
  }

  interface ActivityStateListener extends SizeListener {
    void onForeground(Activity activity);

    void onBackground(Activity activity);

    void onActivityGone(Activity activity);

    void onVisibilityChanged(boolean visible, boolean fromAtoB);
  }
}

/*
 * Turns touch events on a floating view into taps, long presses, drags and edge snaps. A
 * GestureDetector sees each event first: a tap calls show, and a long press calls refresh and then
 * snaps. Moves past the system touch slop shift the view by the raw-pixel delta. Lifting the
 * finger releases the view and asks EdgeSnapScroller to snap to the nearest edge. The settling
 * flag carries that lift to onSnapFinished, which calls reset only for a logged-in session.
 */
package cn.m4399.operate;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import cn.m4399.operate.provider.OperateSession;

class DragTouchHandler implements EdgeSnapScroller.SnapListener {

  private final HostView view;

  /**
   * Only computeEdgeState writes this, and it keeps its old value when a position matches no edge
   * branch.
   */
  int edgeState = 1;
  float progress;
  int overshootOffset;
  private final EdgeSnapScroller scroller;

  private static int touchSlop;
  private final GestureDetector gestureDetector;

  private int lastRawX;
  private int lastRawY;
  private boolean dragging;
  /**
   * Set on ACTION_UP and cleared in onSnapFinished, so only a snap that follows a finger lift can
   * trigger the reset.
   */
  private boolean settling;
  /**
   * Set by onSingleTapUp inside gestureDetector.onTouchEvent and cleared on each ACTION_DOWN;
   * while set, handleTouch returns at once.
   */
  private boolean tapped;
  int downX;
  int downY;

  DragTouchHandler(HostView view) {
    this.view = view;
    this.scroller = new EdgeSnapScroller(view, this);
    touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();

    gestureDetector =
        new GestureDetector(
            view.getContext(),
            new GestureDetector.OnGestureListener() {
              @Override
              public boolean onDown(MotionEvent e) {
                return false;
              }

              @Override
              public boolean onSingleTapUp(MotionEvent e) {
                view.show();
                tapped = true;
                return true;
              }

              @Override
              public void onShowPress(MotionEvent e) {}

              @Override
              public boolean onScroll(
                  MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
              }

              @Override
              public void onLongPress(MotionEvent e) {
                view.refresh();
                cancelScroll();
              }

              @Override
              public boolean onFling(
                  MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
              }
            });
  }

  /**
   * True when the view lies more than half an icon past any side; with icon 100 and width 1080, x
   * below -50 or above 1130 qualifies, and moves are ignored.
   */
  private boolean isFarOutside() {
    return view.getPositionX()
            < -(view.getIconSize() / 2)
        || view.getPositionX()
            > view.getAreaWidth() + view.getIconSize() / 2
        || view.getPositionY() < -(view.getIconSize() / 2)
        || view.getPositionY()
            > view.getAreaHeight() + view.getIconSize() / 2;
  }

  private boolean isNearEdge() {
    return view.getPositionX()
            < -(view.getIconSize() / 4)
        || view.getPositionX()
            > view.getAreaWidth() - 3 * (view.getIconSize() / 4)
        || view.getPositionY() < -(view.getIconSize() / 4)
        || view.getPositionY()
            > view.getAreaHeight() - 3 * (view.getIconSize() / 4);
  }

  /**
   * @return The touch was handled.
   */
  boolean handleTouch(MotionEvent evt) {
    if (evt.getAction() == MotionEvent.ACTION_DOWN) {
      scroller.stopScroll();
      view.setTranslucent(false);

      lastRawX = (int) evt.getRawX();
      downX = lastRawX;
      lastRawY = (int) evt.getRawY();
      downY = lastRawY;
      tapped = false;

      view.setIconAlpha(255);
    }
    // Must run before the tapped check, because a tap sets that flag during this call.
    gestureDetector.onTouchEvent(evt);
    if (tapped) return true;

    if (dragging) {
      float dx = Math.abs(evt.getRawX() - downX);
      float dy = Math.abs(evt.getRawY() - downY);
      if (Math.max(dx, dy) > touchSlop) {
        cancelScroll();
        view.release();
      }
      return true;
    } else if (evt.getAction() == MotionEvent.ACTION_MOVE) {
      int rawX = (int) evt.getRawX();
      int rawY = (int) evt.getRawY();
      // Deltas use the previous event, while the slop test uses the down point; lastRaw advances
      // even below the slop, so the first applied move covers only the last step.
      int deltaRawX = rawX - lastRawX;
      int deltaRawY = rawY - lastRawY;
      lastRawX = rawX;
      lastRawY = rawY;

      int dx = Math.abs(rawX - downX);
      int dy = Math.abs(rawY - downY);

      if (Math.max(dx, dy) > touchSlop && !isFarOutside()) {
        view.setSize(deltaRawX, deltaRawY);
        int x = view.getPositionX();
        int y = view.getPositionY();
        view.setPosition(x, y);
      }
    } else if (evt.getAction() == MotionEvent.ACTION_UP) {
      settling = true;
      view.release();
      cancelScroll();
    }

    return true;
  }

  void stopScroll() {
    this.scroller.cancelHide();
  }

  void cancelScroll() {
    this.scroller.snapToNearestEdge();
  }

  void setDragging(boolean dragging) {
    this.dragging = dragging;
  }

  @Override
  public void onSnapFinished() {
    if (settling) {
      if (OperateSession.getInstance().isLoggedIn()) {
        view.reset();
      }
      settling = false;
    }
  }

  // Edge states: 1 left, 2 right, 3 top, 4 bottom
  void computeEdgeState(int x, int y) {
    // Top is tested first, then bottom, then left (only above 5/6 of the area height), then right.
    // The examples below assume icon size 100, so halfThreshold is 50.
    int threshold = view.getIconSize();

    progress = 0.0f;
    overshootOffset = 0;

    float halfThreshold = (float) (threshold >> 1);
    if (y <= 0) {
      edgeState = 3;
      // y = -25 gives overshootOffset -90 and progress 0.5.
      overshootOffset = (int) (y * 180.0f / halfThreshold);
      progress = Math.abs(overshootOffset / 180.0f);
    } else if (y >= (view.getAreaHeight() - threshold)) {
      edgeState = 4;
      // Height 1920, y = 1850: progress (1850 - 1920 + 100) / 50 = 0.6, and overshootOffset stays
      // 0.
      progress = ((y - view.getAreaHeight()) + threshold) / halfThreshold;
    } else if (x <= 0 && (y < view.getAreaHeight() * 5 / 6)) {
      edgeState = 1;
      // x = -10 gives overshootOffset 18 and progress 0.2.
      overshootOffset = (int) (-x * 90.0f / halfThreshold);
      progress = Math.abs(overshootOffset / 90.0f);
    } else if (x >= (view.getAreaWidth() - threshold)) {
      edgeState = 2;
      // Width 1080, x = 1000: overshootOffset (-80 - 100) * -90 / 50 = 324, progress (-80 + 100) /
      // 50 = 0.4.
      overshootOffset = (int) (((x - view.getAreaWidth()) - threshold) * -90.0f / halfThreshold);
      progress = ((x - view.getAreaWidth()) + threshold) / halfThreshold;
    }
  }
}

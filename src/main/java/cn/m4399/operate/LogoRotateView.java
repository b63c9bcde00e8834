package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import cn.m4399.operate.support.ResourceUtils;

/**
 * The floating ball: the logo in a window of its own over the game's activity. The user drags it
 * (DragTouchHandler), it moves to the nearest edge and tucks half behind it (EdgeSnapScroller),
 * it turns as it is pushed past an edge, and a red dot on it marks news.
 */
@SuppressLint("ViewConstructor")
class LogoRotateView extends View implements FloatBallView, HostView {
    /**
     * Stored as "x,y", the fractions of the area width and height.
     */
    private static final String KEY_POSITION = "key_fab_position";

    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;
    private final DragTouchHandler touchHandler;
    private final Drawable logo;
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int iconSize;
    private final boolean startRight;
    private int areaWidth;
    private int areaHeight;
    private int iconAlpha = 255;
    /**
     * -1 means no position is known yet; otherwise a fraction of the area, such as 0.5.
     */
    private float percentX = -1;
    private float percentY = -1;
    private boolean attached;
    boolean badgeShown;
    private FloatBallListener listener;

    private LogoRotateView(Activity activity, int style, int position) {
        super(activity);
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = FloatWindowHelper.createLayoutParams(activity);
        Pair<Integer, Integer> size = FloatWindowHelper.getScreenSize(activity);
        areaWidth = size.first;
        areaHeight = size.second;
        iconSize = ResourceUtils.dpToPx(48);
        logo = ResourceUtils.getDrawable2(ResourceUtils.getDrawableId(
                style == 0 ? "m4399_ope_ball_logo" : "m4399_ope_ball_logo_dark"));
        // Any ordinal other than POS_RIGHT's starts the ball at the left edge.
        startRight = position == OperateConfig.PopWinPosition.POS_RIGHT.ordinal();
        badgePaint.setColor(ResourceUtils.getColor2(ResourceUtils.getColorId("m4399_ope_color_ff5b45")));
        touchHandler = new DragTouchHandler(this);
    }

    static Builder newBuilder(Activity activity) {
        return new Builder(activity);
    }

    static class Builder {
        private final Activity activity;
        private int style;
        private int position;

        private Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * @param style the logo style the game chose: 0 the default logo, else the dark one.
         */
        Builder setGravity(int style) {
            this.style = style;
            return this;
        }

        /**
         * @param position the ordinal of the edge the ball first shows at.
         */
        Builder setDuration(int position) {
            this.position = position;
            return this;
        }

        LogoRotateView build() {
            return new LogoRotateView(activity, style, position);
        }
    }

    void setBadgeShown(boolean shown) {
        badgeShown = shown;
        invalidate();
    }

    /**
     * @return how far from the ball's corner a prompt beside it is placed.
     */
    int getAnchorOffset() {
        // The same as the ball's size, 48dp.
        return iconSize;
    }

    @Override
    public boolean isAttached() {
        return attached;
    }

    /**
     * Puts the ball where it was last saved, or at a third of the height of the chosen edge.
     */
    @Override
    public void restorePosition() {
        // The preference is read only while no position is held in memory; later calls reuse
        // savePercent's fractions, even temporary ones.
        if (percentX < 0) {
            String saved = Preferences.getString(KEY_POSITION, "");
            if (!TextUtils.isEmpty(saved)) {
                String[] parts = saved.split(",");
                // The saved text looks like "0.9,0.33", as written by savePercent.
                percentX = Float.parseFloat(parts[0]);
                percentY = Float.parseFloat(parts[1]);
            }
        }
        if (percentX < 0) {
            // Width minus the ball keeps the whole ball on screen: on 1080 px with a 144 px ball,
            // x is 936.
            layoutParams.x = startRight ? areaWidth - iconSize : 0;
            // On a 1920 px high area, y is 640.
            layoutParams.y = areaHeight / 3;
        } else {
            // Fractions follow a size change: 0.5 is x 540 on 1080 px and x 960 on 1920 px.
            layoutParams.x = (int) (percentX * areaWidth);
            layoutParams.y = (int) (percentY * areaHeight);
        }
        // Before attach this does nothing to the window; addView then uses these layoutParams.
        updateLayout();
    }

    @Override
    public void setListener(FloatBallListener listener) {
        this.listener = listener;
    }

    /**
     * Adds the ball's window, then moves the ball to the nearest edge.
     */
    @Override
    public void attachToWindow() {
        if (attached) {
            return;
        }
        // Set before addView, so a second call returns early even if the add failed.
        attached = true;
        try {
            windowManager.addView(this, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        touchHandler.cancelScroll();
    }

    @Override
    public void detachFromWindow() {
        touchHandler.stopScroll();
        if (attached) {
            attached = false;
            try {
                // Removes the window at once, not on a later frame.
                windowManager.removeViewImmediate(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void savePercent(boolean temporary) {
        // x 540 on a 1080 px area gives 0.5.
        percentX = layoutParams.x * 1.0f / areaWidth;
        percentY = layoutParams.y * 1.0f / areaHeight;
        // A temporary position stays in memory only, for restorePosition to reuse.
        if (!temporary) {
            // Float text always uses '.', so it parses back with Float.parseFloat in any locale.
            Preferences.putString4(KEY_POSITION, percentX + "," + percentY);
        }
    }

    @Override
    public void onSizeChanged(int width, int height) {
        areaWidth = width;
        areaHeight = height;
        // When not attached, only the new size is kept, for the next restorePosition.
        if (attached) {
            touchHandler.cancelScroll();
        }
    }

    @Override
    public int getPositionX() {
        return layoutParams.x;
    }

    @Override
    public int getPositionY() {
        return layoutParams.y;
    }

    @Override
    public void updateLayout() {
        if (attached) {
            try {
                windowManager.updateViewLayout(this, layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setDraggable(boolean draggable) {
        touchHandler.setDragging(!draggable);
    }

    // HostView: the touch handler and the scroller drive the ball through these.

    /**
     * The ball was tapped.
     */
    @Override
    public void show() {
        if (listener != null) {
            listener.onClick();
        }
    }

    /**
     * A move of the ball ended.
     */
    @Override
    public void hide() {
        if (listener != null) {
            listener.onDismiss();
        }
    }

    /**
     * The ball was long pressed.
     */
    @Override
    public void refresh() {
        if (listener != null) {
            listener.onShow();
        }
    }

    /**
     * The ball reached the edge after the user let go of it.
     */
    @Override
    public void reset() {
        if (listener != null) {
            listener.onDragEnd();
        }
    }

    /**
     * The user let go of the ball.
     */
    @Override
    public void release() {
        if (listener != null) {
            listener.onDragStart();
        }
    }

    /**
     * The user dragged the ball to (x, y); past an edge the logo turns.
     */
    @Override
    public void setPosition(int x, int y) {
        // Computed before invalidate, so onDraw uses the new rotation.
        touchHandler.computeEdgeState(x, y);
        invalidate();
        if (listener != null) {
            listener.onMoved(x, y);
        }
    }

    /**
     * Moves the ball by (dx, dy).
     */
    @Override
    public void setSize(int dx, int dy) {
        // The move is relative; the window follows at once when attached.
        layoutParams.x += dx;
        layoutParams.y += dy;
        updateLayout();
    }

    @Override
    public int getIconSize() {
        return iconSize;
    }

    @Override
    public int getAreaWidth() {
        return areaWidth;
    }

    @Override
    public int getAreaHeight() {
        return areaHeight;
    }

    @Override
    public void setTranslucent(boolean translucent) {
        // 178 of 255 is about 70% opacity.
        setIconAlpha(translucent ? 178 : 255);
    }

    @Override
    public void setIconAlpha(int alpha) {
        iconAlpha = alpha;
        invalidate();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the handler; its answer decides whether the ball consumes the event.
        return touchHandler.handleTouch(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always a square of the icon size, whatever the parent asks.
        setMeasuredDimension(iconSize, iconSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float center = iconSize / 2f;
        canvas.save();
        // Turns by overshootOffset degrees around the centre.
        canvas.rotate(touchHandler.overshootOffset, center, center);
        // Bounds are set on each draw; a drawable draws nothing until it has bounds.
        logo.setBounds(0, 0, iconSize, iconSize);
        logo.setAlpha(iconAlpha);
        logo.draw(canvas);
        // Restored before the dot, so the dot never turns with the logo.
        canvas.restore();

        if (badgeShown) {
            // With a 144 px ball the radius is 18 px and the dot sits in the top right corner,
            // centred at (126, 18).
            float radius = iconSize / 8f;
            canvas.drawCircle(iconSize - radius, radius, radius, badgePaint);
        }
    }
}

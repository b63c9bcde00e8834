/*
 * Declares what a floating host view must provide: show, hide and lifecycle calls, size and
 * position inside a movement area, padding and scroll reads, and icon transparency and drag
 * settings.
 */
package cn.m4399.operate;

import android.content.Context;

interface HostView {
    void show();

    void hide();

    void refresh();

    void reset();

    void release();

    void setPosition(int maxX, int maxY);

    void setVisibility(int visibility);

    void setClickable(boolean clickable);

    /**
     * post, postDelayed and removeCallbacks have the same signatures as android.view.View, so a
     * View subclass already provides them.
     */
    boolean post(Runnable runnable);

    boolean postDelayed(Runnable runnable, long mills);

    boolean removeCallbacks(Runnable runnable);

    int getWidth();

    int getHeight();

    int getPaddingTop();

    int getPaddingLeft();

    int getScrollY();

    Context getContext();

    void setSize(int width, int height);

    int getPositionX();

    int getPositionY();

    /**
     * The width and height of the icon.
     */
    int getIconSize();

    /**
     * The size of the area the view moves in.
     */
    int getAreaWidth();

    int getAreaHeight();

    void setTranslucent(boolean translucent);

    void setIconAlpha(int alpha);

    void setDraggable(boolean draggable);
}

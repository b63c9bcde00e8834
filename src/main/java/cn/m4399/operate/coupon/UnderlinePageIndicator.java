/*
 * Draws one bar under a ViewPager, one page wide, and slides it as the pager scrolls. setViewPager
 * registers the view as the pager's listener, onPageScrolled records the page and the fraction
 * scrolled and redraws, and onDraw places the bar from those two values.
 */
package cn.m4399.operate.coupon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import cn.m4399.operate.support.ResourceUtils;

/**
 * A line under the pages of a ViewPager: its width is one page's share, and it follows the
 * scrolling.
 */
public class UnderlinePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private int position;
    private float offset;

    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ResourceUtils.getColor2(ResourceUtils.getColorId("m4399_color_primary")));
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        pager.addOnPageChangeListener(this);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no pager, no adapter or zero pages, nothing is drawn, and the division below never
        // runs with a zero count.
        int count = viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }
        float width = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
        // With 300 px of content, 3 pages and no padding, width is 100; at position 1 and offset
        // 0.5 the bar spans 150 to 250.
        float left = getPaddingLeft() + width * (position + offset);
        canvas.drawRect(left, getPaddingTop(), left + width, getHeight() - getPaddingBottom(), paint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        this.position = position;
        offset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}

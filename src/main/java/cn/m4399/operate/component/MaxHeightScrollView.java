/*
 * Limits how tall this ScrollView measures itself. maxHeight starts from a dimension resource and
 * can be replaced through setMaxHeight. onMeasure turns it into an AT_MOST height spec and then
 * lets ScrollView's own measuring run.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import cn.m4399.operate.support.ResourceUtils;

public class MaxHeightScrollView extends ScrollView {
    /**
     * The field initializer runs after the superclass constructor returns, so every constructor
     * gets this default.
     */
    private int maxHeight = getResources().getDimensionPixelOffset(
            ResourceUtils.getDimenId("m4399_ope_aga_auth_dialog_height"));

    public MaxHeightScrollView(Context context) {
        super(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Takes a dimension resource id, not a pixel count, and converts it to whole pixels with
     * getDimensionPixelOffset.
     */
    public void setMaxHeight(int resId) {
        this.maxHeight = getResources().getDimensionPixelOffset(resId);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Zero or below turns the cap off. With maxHeight 300px the parent's spec is replaced by
        // AT_MOST 300, so short content stays short and taller content scrolls inside 300px. The
        // parent's own height limit is discarded, not combined.
        if (maxHeight > 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

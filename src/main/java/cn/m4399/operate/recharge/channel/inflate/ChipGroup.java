/*
 * Custom ViewGroup that lays chip views out left to right, wrapping to a new row when the next
 * chip would cross the right padding edge. bindChips fills existing children or newly inflated
 * ones from a list, up to a maximum count. addChip appends a chip or, at the maximum, reuses a
 * slot. A tap notifies the listener and marks that chip selected. The last child is a fixed
 * trailing view: new chips are inserted before it, and it is never marked selected.
 */
package cn.m4399.operate.recharge.channel.inflate;

import static cn.m4399.operate.support.ResourceUtils.getLayoutId;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.support.OperateSdk;

import java.util.List;

public class ChipGroup extends ViewGroup {
    private static final int HORIZONTAL_GAP_DP = 12;
    private static final int VERTICAL_GAP_DP = 10;

    private final float horizontalSpacing;
    private final float verticalSpacing;
    private final float bottomPadding;
    private int maxChildCount;
    private OnChipClickListener itemClickListener;
    private ChannelItemBase selection;

    public ChipGroup(Context context) {
        this(context, null);
    }

    public ChipGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChipGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        this.horizontalSpacing = TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, HORIZONTAL_GAP_DP, metrics);
        this.verticalSpacing = TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, VERTICAL_GAP_DP, metrics);
        // Extra 2dp added below the last row in onMeasure.
        this.bottomPadding = TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);
    }

    /**
     * Each child's listener captures its index at wiring time, so this must run again after
     * children are inserted; addChip does that, but chips added by bindChips are wired only by a
     * later setItemClickListener.
     */
    private void setupClickListeners() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final int idx = i;
            final View child = getChildAt(i);
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap calls itemClickListener directly, so setItemClickListener must have
                    // been called before any wired chip is tapped.
                    itemClickListener.onChipClick(ChipGroup.this,
                            child, idx);
                    setSelected(child);
                }
            });
        }
    }

    private View addChipView() {
        View child = OperateSdk.getLayoutInflater().inflate(
                getLayoutId("m4399_pay_channel_chip_item"), this, false);
        // Inserted at count-1 so the trailing child stays last; with no children the index is -1,
        // which ViewGroup treats as appending.
        super.addView(child, getChildCount() - 1);
        return child;
    }

    private void setSelected(View target) {
        int count = getChildCount();
        // Scans from last to first, so a target that is the trailing child returns before anything
        // changes; a null target deselects every child and leaves selection as it was.
        for (int i = count - 1; i > -1; i--) {
            View child = getChildAt(i);
            if (target == child) {
                if (i == count - 1) {
                    return;
                }
                child.setSelected(true);
                selection = (ChannelItemBase) target.getTag();
            } else {
                child.setSelected(false);
            }
        }
    }

    public void setItemClickListener(OnChipClickListener listener) {
        itemClickListener = listener;
        setupClickListeners();
    }

    public void bindChips(List<? extends ChannelItemBase> chips,
                          int select, int max) {
        maxChildCount = max;
        // Chip i rebinds child i while i is below the trailing index; at the trailing index a chip
        // is inserted before it only while the count is under max. Example: one trailing child,
        // max 4, three chips: each inserts, ending with four children. A fourth chip would be
        // dropped.
        for (int i = 0; i < chips.size(); i++) {
            View child = getChildAt(i);
            final int count = getChildCount();
            if (child != null) {
                if (i < count - 1) {
                    chips.get(i).bindView(child);
                } else if (i == count - 1 && count < maxChildCount) {
                    child = addChipView();
                    chips.get(i).bindView(child);
                }
            } else if (count < maxChildCount) {
                child = addChipView();
                chips.get(i).bindView(child);
            }
        }
        // select indexes children, not chips; an index past the end yields null, which deselects
        // every child.
        setSelected(getChildAt(select));
    }

    public void addChip(ChannelItemBase item) {
        View child;
        final int count = getChildCount();
        // At the maximum, the chip just before the trailing child is overwritten instead of adding
        // a new one.
        if (count == maxChildCount) {
            child = getChildAt(count - 2);
            selection = item;
        } else {
            child = addChipView();
            setupClickListeners();
        }
        item.bindView(child);
        setSelected(child);
    }

    public ChannelItemBase getSelection() {
        return selection;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int childCount = getChildCount();
        // Right limit for a chip's right edge, in this view's own coordinates.
        final int maxWidth = right - left - getPaddingRight();
        int baseLeft = getPaddingLeft();
        // lastTop is a 1-based row number; row bottoms are computed from the current child's
        // height, so the rows line up only when all chips are equally tall.
        int lastTop = 1;

        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();
            final int availableWidth = childWidth + baseLeft;

            // Example: no padding, width 300, chips 100 wide, 12px gap: the first two sit at 0 and
            // 112; the third would end at 324, which exceeds 300, so it wraps to row 2 at x 0.
            if (availableWidth > maxWidth) {
                baseLeft = childWidth + getPaddingLeft();
                lastTop++;
            } else {
                baseLeft = availableWidth;
            }

            child.layout(baseLeft - childWidth, lastTop * childHeight +
                            (lastTop - 1) * (int) verticalSpacing - childHeight,
                    baseLeft, lastTop * childHeight + (lastTop - 1) * (int) verticalSpacing);
            // The float spacing is added and truncated back to int by the compound assignment.
            baseLeft += horizontalSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int requestedWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int availableWidth = requestedWidth - getPaddingLeft() - getPaddingRight();
        int baseWidth = 0;
        int baseHeight = 0;
        int lastTop = 1;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // measure(0, 0) passes UNSPECIFIED specs, so each chip reports its natural size
            // whatever this group's own spec is.
            child.measure(0, 0);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // Same wrapping rule as onLayout, measured from 0 within the width minus both
            // paddings.
            if ((baseWidth + childWidth) > availableWidth) {
                baseWidth = 0;
                lastTop++;
            }
            baseWidth += childWidth + horizontalSpacing;
            // Recomputed from the current row count and the current child's height; with no
            // children it stays 0, leaving only the 2dp bottom padding.
            baseHeight = lastTop * childHeight + (int) verticalSpacing * (lastTop - 1);
        }
        // The width is taken from the spec size whatever its mode.
        setMeasuredDimension(requestedWidth, baseHeight + (int) bottomPadding);
    }

    public interface OnChipClickListener {
        void onChipClick(ChipGroup chipGroup, View view, int idx);
    }
}

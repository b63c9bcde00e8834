/*
 * Draws one dashed line across the view, with direction, color, dash length and gap read from the
 * view's tag in the form "orientation,color,dash,gap". The constructor parses the tag once into a
 * stroke paint with a dash effect, and onDraw rebuilds the path from the current size on each
 * draw.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import cn.m4399.operate.support.ResourceUtils;

/**
 * Dashed line view, configured by its tag: "orientation,color,dash,gap".
 */
public class DashLineView extends View {
    private static final String HORIZONTAL_TAG = "h";

    private final boolean horizontal;
    private final Paint linePaint;
    private final Path linePath;

    public DashLineView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The tag must be a string with at least four comma-separated parts once whitespace is
        // removed; dash and gap must be integers in dp, or parsing throws here.
        String[] attrsOfLine = ((String) this.getTag()).replaceAll("\\s*", "").split(",");
        // Only "h", in any letter case, means horizontal; every other value gives a vertical line.
        horizontal = HORIZONTAL_TAG.equalsIgnoreCase(attrsOfLine[0]);
        // init paint
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(parseColorOrDefault(attrsOfLine[1]));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setPathEffect(new DashPathEffect(new float[]{
                ResourceUtils.dpToPx((float) Integer.parseInt(attrsOfLine[2])),
                ResourceUtils.dpToPx((float) Integer.parseInt(attrsOfLine[3]))
        }, 0));
        // path
        linePath = new Path();
    }

    private int parseColorOrDefault(String colorText) {
        try {
            return Color.parseColor(colorText);
        } catch (Exception error) {
            error.printStackTrace();
            // An unparsable color makes the line transparent.
            return getResources().getColor(android.R.color.transparent);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = this.getWidth();
        int height = this.getHeight();

        // Clear old line.
        linePath.reset();
        if (horizontal) {
            // The stroke is as thick as the view's height, and its center runs at a quarter of the
            // height; a height of 8 px puts it at y = 2.
            linePaint.setStrokeWidth(height);
            linePath.moveTo(0, height >> 2);
            linePath.lineTo(width, height >> 2);
        } else {
            // The stroke is as thick as the view's width and is centered on the right edge, x =
            // width.
            linePaint.setStrokeWidth(width);
            linePath.moveTo(width, 0);
            linePath.lineTo(width, height);
        }
        canvas.drawPath(linePath, linePaint);
    }
}

/*
 * Clips the drawing of its children to a rounded rectangle whose rounded corners depend on
 * dialogMode, fullScreen and the game's orientation. Each setter redraws, and dispatchDraw
 * rebuilds the clip path at the current size.
 */
package cn.m4399.operate.extension.index;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.ResourceUtils;

/**
 * The panel of a user-centre page, with round corners: all four as a dialog, none full screen,
 * else the two that face the game (top in portrait, right in landscape).
 */
public class CornerLinearLayout extends LinearLayout {
    private final Path clip = new Path();
    private final RectF bounds = new RectF();
    private final float radius = ResourceUtils.dpToPx(8);
    private boolean dialogMode;
    private boolean fullScreen;

    public CornerLinearLayout(Context context) {
        super(context);
    }

    public CornerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDialogMode(boolean dialogMode) {
        this.dialogMode = dialogMode;
        invalidate();
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Full screen wins over dialog mode: there is no clip at all.
        if (fullScreen) {
            super.dispatchDraw(canvas);
            return;
        }
        float r = radius;
        float[] radii;
        if (dialogMode) {
            // Eight values, an x and a y radius per corner, clockwise: top-left, top-right,
            // bottom-right, bottom-left.
            radii = new float[]{r, r, r, r, r, r, r, r};
        } else if (OperateCenter.getInstance().getConfig().isPortrait()) {
            radii = new float[]{r, r, r, r, 0, 0, 0, 0};
        } else {
            // Landscape rounds only the top-right and bottom-right corners.
            radii = new float[]{0, 0, r, r, r, r, 0, 0};
        }
        bounds.set(0, 0, getWidth(), getHeight());
        // The path and rect are reused across draws, so the path is reset before each rebuild.
        clip.reset();
        clip.addRoundRect(bounds, radii, Path.Direction.CW);
        // Save and restore keep the clip from reaching whatever is drawn after the children.
        canvas.save();
        canvas.clipPath(clip);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}

/*
 * Draws a screen-wide overlay window that ignores touches. It shows a translucent rounded bar with
 * an icon and a text label near the bottom of the screen. The label and icon switch to pressed
 * versions, and the text takes the accent colour, while a reported pointer is inside the area.
 * show adds the window once and hide removes it, and the attached flag keeps these calls from
 * adding or removing twice. Callers pass pointer positions to updateHighlight and read
 * isHighlighted. onSizeChanged stores new screen dimensions and moves an attached window.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import cn.m4399.operate.support.ResourceUtils;

/**
 * The only constructor takes a Context, so the view is created in code rather than inflated from
 * XML.
 */
@SuppressLint("ViewConstructor")
class FloatingBallView extends View implements ActivityLayoutObserver.SizeListener {
    private final WindowManager.LayoutParams layoutParams;
    private final Context context;
    private final WindowManager windowManager;
    private final Paint paint;
    private final Theme theme;
    private final RectF bounds = new RectF();
    private int screenWidth;
    private int screenHeight;
    /**
     * Set to true just before addView is attempted and cleared by hide. It decides whether
     * updateLayout adds the window or updates it.
     */
    private boolean attached;
    /**
     * Holds the last result of updateHighlight. onDraw uses it to pick the pressed label, the
     * pressed icon and the accent colour.
     */
    private boolean highlighted;

    FloatingBallView(Context context) {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        this.context = context;
        theme = new Theme();
        initStyle();
        layoutParams = FloatWindowHelper.createLayoutParams(context);
        // FLAG_NOT_TOUCHABLE lets touches pass through to windows below, so the view learns
        // pointer positions only through updateHighlight.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // These starting screen dimensions are replaced later by onSizeChanged.
        Pair<Integer, Integer> size = FloatWindowHelper.getScreenSize(context);
        screenWidth = size.first;
        screenHeight = size.second;

        // Text is centred on the x coordinate passed to drawText, which onDraw's text placement
        // relies on.
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(theme.sizes.textSize);
    }

    /**
     * With isUpdate false, this only adds the window if it is not yet attached. With isUpdate
     * true, it repositions an attached window. The window sits at x 0, with its top at
     * screenHeight - left - height. For example, at 2 px per dp on a 2000 px tall screen, left is
     * 120 and height is 46, so the top is at 1834. Because the view measures left (120 px) tall,
     * 46 px stay free below it.
     */
    private void updateLayout(boolean isUpdate) {
        if (attached && !isUpdate) return;

        WindowManager.LayoutParams params = layoutParams;
        params.x = 0;
        params.y = screenHeight - theme.sizes.left - theme.sizes.height;
        if (attached) {
            try {
                windowManager.updateViewLayout(this, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            attached = true;
            try {
                windowManager.addView(this, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initStyle() {
        // DP and SP are the pixel sizes of one dp and one sp on this display, so every size below
        // scales with density.
        final float DP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.f, context.getResources().getDisplayMetrics());
        final float SP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1.f, context.getResources().getDisplayMetrics());

        {
            theme.colors.textColor = Color.WHITE;
            int colorId = ResourceUtils.getColorId("m4399_color_primary");
            theme.colors.accentColor = ResourceUtils.getColor2(colorId);
        }
        {
            // left is used as the view's measured height and, shifted right by 3, as the corner
            // radius. top is added to pointer coordinates in updateHighlight. width is the bar and
            // hit-area width.
            theme.sizes.left = (int) (60 * DP);
            theme.sizes.width = (int) (280 * DP);
            theme.sizes.height = (int) (23 * DP);
            theme.sizes.textSize = (int) (14 * SP);
            theme.sizes.top = (int) (30 * DP);
        }
        {
            theme.labels.closeText = ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_fab_close_area_content"));
            theme.labels.closeTextPressed = ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_fab_close_area_content_in"));
            theme.labels.icon = ResourceUtils.getDrawable2(ResourceUtils.getDrawableId("m4399_ope_ball_rubbish"));
            theme.labels.pressedIcon = ResourceUtils.getDrawable2(ResourceUtils.getDrawableId("m4399_ope_ball_rubbish_in"));
        }
    }

    /**
     * Implements ActivityLayoutObserver.SizeListener. The new sizes feed onMeasure, updateLayout
     * and updateHighlight. A detached view picks them up on its next show.
     */
    @Override
    public void onSizeChanged(int newWidth, int newHeight) {
        screenWidth = newWidth;
        screenHeight = newHeight;
        if (attached) {
            updateLayout(true);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The background colour is looked up on every draw. Its alpha 0xB3 makes the bar
        // translucent, and alpha is reset to 0xFF before the text and icon are drawn.
        int color = ResourceUtils.getColor2(ResourceUtils.getColorId("m4399_ope_color_fab_gc_black"));
        paint.setColor(color);
        paint.setAlpha(0xB3);
        Theme.Sizes sizes = theme.sizes;
        // For example, left at 120 px gives a 15 px corner radius.
        final int radius = sizes.left >> 3;
        final int areaWidth = sizes.width;
        // The bar spans width pixels, is centred horizontally and fills the full view height.
        bounds.set(
                (getWidth() - areaWidth) / 2.0f, 0, (getWidth() + areaWidth) / 2.0f, getHeight()
        );
        canvas.drawRoundRect(bounds, radius, radius, paint);
        paint.setAlpha(0xFF);

        Paint.FontMetrics fontFormat = paint.getFontMetrics();
        final int centerY = getHeight() / 2;
        final int textSize = theme.sizes.textSize;
        // The baseline is moved down by half of (ascent + descent) so the glyphs sit centred on
        // centerY. For example, centerY 60, ascent -26 and descent 7 give a baseline of 69.
        final int contentY = (int) (centerY - (fontFormat.descent + fontFormat.ascent) / 2);
        Drawable icon = highlighted ? theme.labels.pressedIcon : theme.labels.icon;
        String text = highlighted ? theme.labels.closeTextPressed : theme.labels.closeText;
        paint.setColor(highlighted ? theme.colors.accentColor : theme.colors.textColor);
        // The text's centre is placed half a text size to the right of the view's centre, which
        // leaves room for the icon on its left.
        canvas.drawText(text, (getWidth() + textSize) >> 1, contentY, paint);
        // This is the x where the text would start if it were centred exactly. The icon is 20 dp
        // wide, ends at that x and is 20 dp tall around centerY.
        final int staticLeftTextWidth = getWidth() / 2 - ((int) paint.measureText(text) / 2);
        final int rubbishRange = ResourceUtils.dpToPx(10);
        icon.setBounds(staticLeftTextWidth - ResourceUtils.dpToPx(20),
                centerY - rubbishRange, staticLeftTextWidth,
                centerY + rubbishRange
        );
        icon.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int widthMode = MeasureSpec.getMode(widthSpec);
        // Both specs reuse the width mode. Under EXACTLY or AT_MOST, View's default sizing makes
        // the view screenWidth wide and left tall.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(screenWidth, widthMode),
                MeasureSpec.makeMeasureSpec(theme.sizes.left, widthMode)
        );
    }

    /**
     * Adds the window on the first call. Later calls do nothing while the view is attached.
     */
    void show() {
        updateLayout(false);
    }

    /**
     * attached is cleared before removal so a later show adds the window again.
     * removeViewImmediate detaches the view synchronously.
     */
    void hide() {
        if (attached) {
            attached = false;
            try {
                windowManager.removeViewImmediate(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void updateHighlight(int pointerX, int pointerY) {
        // Both coordinates are shifted by top before the hit test.
        pointerX += theme.sizes.top;
        pointerY += theme.sizes.top;

        // The area is the bar's horizontal span, with exclusive edges, and a vertical band one
        // view-height tall ending height pixels above the screen bottom. For example, screenWidth
        // 1080 and width 560 accept x from 261 to 819.
        boolean inCloseArea = pointerX > (screenWidth - theme.sizes.width) / 2
                && pointerX < (screenWidth + theme.sizes.width) / 2
                && pointerY > screenHeight - getHeight() - theme.sizes.height
                && pointerY < screenHeight - theme.sizes.height;

        // The view is redrawn only when the state flips, not on every pointer move.
        if (inCloseArea != highlighted) {
            highlighted = inCloseArea;
            invalidate();
        }
    }

    boolean isHighlighted() {
        return highlighted;
    }

    /**
     * Plain holder that initStyle fills once from dimensions, colours, strings and drawables.
     */
    private static class Theme {
        final Colors colors;
        final Sizes sizes;
        final Labels labels;

        Theme() {
            this.colors = new Colors();
            this.sizes = new Sizes();
            this.labels = new Labels();
        }

        class Colors {
            int accentColor;
            int textColor;
        }

        class Sizes {
            int left;
            int width;
            int height;
            int textSize;
            int top;
        }

        class Labels {
            String closeText;
            String closeTextPressed;
            Drawable icon;
            Drawable pressedIcon;
        }
    }
}

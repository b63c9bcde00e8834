/*
 * Draws a white rounded bubble with a pointer arrow, an optional title, wrapped hint lines with an
 * optional tappable suffix, a close icon and a count line. It maps touch-downs on those areas to
 * hooks. Builder converts dp and sp sizes into a Style once. layoutItem and layoutLines then store
 * the title height, wrapped lines and line-block height on the DialogConfig, and measureHeight and
 * onDraw read them back. Placement supplies per-side insets and the arrow position. Each draw step
 * records the hit rectangle that onTouchEvent checks, so taps match nothing before the first draw.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.StringUtils;

/**
 * Base ball pop view.
 */
@SuppressLint("ViewConstructor")
class BallPopView extends View {
    // Listener to handle 'open' event.
    private DialogHelper.OnConfirmListener listener;
    // Runtime draw offset.
    final Placement placement;
    // Draw styles.
    final Style style;
    // The display data.
    DialogHelper.DialogConfig item;

    // Draw tools.
    final Paint paint;
    /**
     * Reused on every draw: bounds holds the bubble box and path the arrow triangle.
     */
    private final RectF bounds = new RectF();
    private final Path path = new Path();

    // Draw positions.
    private final Rect nextRect = new Rect();
    private final Rect lookRect = new Rect();
    private final Rect countRect = new Rect();

    // Runtime cursor y for draw.
    private int cursorY;

    /**
     * Static and reloaded by every constructor, so all instances share them. The static
     * splitWithLookSuffix reads lookText, so a view must have been constructed before layoutLines
     * runs on a cancelable item.
     */
    private static String nextText;
    private static String lookText;

    BallPopView(Context context, Style style) {
        super(context);

        this.style = style;
        placement = new Placement();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

        nextText = ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_fab_next"));
        lookText = ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_fab_click_look"));
    }

    void setListener(DialogHelper.OnConfirmListener listener) {
        this.listener = listener;
    }

    static BallPopView.Builder builder(Context context) {
        return new Builder(context);
    }

    /**
     * Colours, pixel sizes and the close icon, filled by Builder. Each view keeps the same Style
     * object it was given.
     */
    static class Style {
        final Colors colors = new Colors();
        final Dimens dimens = new Dimens();
        final IconHolder icon = new IconHolder();

        static class Colors {
            int accent;
            int ink;
            int badge;
        }

        static class Dimens {
            int maxWidth;
            int minHeight;

            int padding;
            int margin;

            int titleHeight;
            int lineGap;
            int titleGap;
            int textWidth;
            int textSize;

            int arrowSize;
            int arrowWidth;
            int arrowOffset;

            int shadowInset;
        }

        static class IconHolder {
            Drawable icon;
        }
    }

    /**
     * offsetX and offsetY are fractions of the view's width and height that place the arrow tip
     * along its edge.
     */
    static class Placement {
        float offsetX;
        float offsetY;

        int topPad;
        int rightPad;
        int bottomPad;
        int leftPad;

        // 1 left, 2 right, 3 top, otherwise bottom.
        int side;

        /**
         * Clears all four pads, then puts value into exactly one. Side 1 sets leftPad, 3 sets
         * rightPad, 4 sets bottomPad, and any other side, 2 included, sets topPad.
         */
        void setSide(int side, int value) {
            this.side = side;
            leftPad = topPad = rightPad = bottomPad = 0;

            if (side == 1) {
                leftPad = value;
            } else if (side == 3) {
                rightPad = value;
            } else if (side == 4) {
                bottomPad = value;
            } else {
                topPad = value;
            }
        }

        void setOffset(float x, float y) {
            offsetX = x;
            offsetY = y;
        }
    }

    static class Builder {
        private final Context context;
        private final Style style;

        private Builder(Context context) {
            this.context = context;
            style = new Style();

            initStyle();
        }

        /**
         * dp and sp values are scaled to pixels and truncated. At a density of 2: padding is 32,
         * arrowSize 16, arrowWidth (int)(16 * 1.4142) = 22 and maxWidth 400. textWidth is then 400
         * - 64 - 16 = 320.
         */
        private void initStyle() {
            float scaleDpi = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources()
                    .getDisplayMetrics());
            float scaleSp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, context.getResources()
                    .getDisplayMetrics());

            style.dimens.padding = (int) (16 * scaleDpi);
            style.dimens.titleGap = (int) (10 * scaleSp);
            style.dimens.lineGap = (int) (8 * scaleDpi);
            style.dimens.margin = (int) (8 * scaleDpi);
            style.dimens.arrowOffset = (int) (22 * scaleDpi);

            style.dimens.titleHeight = (int) (14 * scaleSp);
            style.dimens.textSize = (int) (12 * scaleSp);
            style.dimens.arrowSize = (int) (8 * scaleDpi);
            style.dimens.arrowWidth = (int) (style.dimens.arrowSize * 1.4142135F);

            style.dimens.minHeight = (int) (85 * scaleDpi);
            style.dimens.maxWidth = (int) (200 * scaleDpi);
            style.dimens.textWidth = style.dimens.maxWidth - 2 * style.dimens.padding - style.dimens.arrowSize;
            style.dimens.shadowInset = (int) (10 * scaleDpi);

            style.colors.accent = Color.parseColor("#ff9515");
            style.colors.ink = Color.BLACK;
            style.colors.badge = Color.BLACK;

            style.icon.icon = ResourceUtils.getDrawable2(ResourceUtils.getDrawableId("m4399_ope_ball_pop_delete"));
        }

        Style getStyle() {
            return style;
        }
    }

    /**
     * Empty here; onTouchEvent calls it with true when the close-icon area is hit.
     */
    @SuppressWarnings("WeakerAccess")
    void onNextClick(boolean manually) {

    }

    /**
     * Empty here; onTouchEvent calls it with true on a count-area hit, but only when hasCount is
     * true.
     */
    @SuppressWarnings("WeakerAccess")
    void onLookClick(boolean manually) {

    }

    /**
     * Height is two paddings plus contentHeight, raised when short and grown by arrowSize for a
     * top or bottom arrow. Example at density 1 with no title, two lines and the count shown: 32 +
     * (0 + 32 + 20) = 84. That is under minHeight 85 and there is no title, so one padding is
     * added, giving 100. With a title it would clamp to 85 instead.
     */
    @SuppressWarnings("WeakerAccess")
    int measureHeight() {
        if (item == null) return 0;

        int height = (int) (style.dimens.padding * 2 + contentHeight());

        if (height < style.dimens.minHeight) {
            // No title
            if (!StringUtils.isAllNotEmpty(item.title)) {
                height += style.dimens.padding;
            } else {
                height = style.dimens.minHeight;
            }
        }

        // A top or bottom arrow needs extra height.
        if (placement.side == 3 || placement.side == 4) {
            height += style.dimens.arrowSize;
        }

        return height;
    }

    /**
     * False here, so countRect taps never reach onLookClick.
     */
    @SuppressWarnings("WeakerAccess")
    boolean hasCount() {
        return false;
    }

    /**
     * False here, so the count row is always drawn and counted in contentHeight.
     */
    @SuppressWarnings("WeakerAccess")
    boolean isCountHidden() {
        return false;
    }

    int getCount() {
        return 0;
    }

    /**
     * Stores the title block height on item.height: titleHeight + titleGap when there is a title,
     * else 0. At scale 1 that is 14 + 10 = 24.
     */
    static void layoutItem(DialogHelper.DialogConfig item, BallPopView.Style.Dimens dimens) {
        int titleHeight = (int) (StringUtils.isAllNotEmpty(item.title) ? (dimens.titleHeight + dimens.titleGap) : 0);
        item.height = titleHeight;
    }
    // Split to multiple lines for the container
    static void layoutLines(DialogHelper.DialogConfig item, Paint paint, BallPopView.Style.Dimens dimens) {
        // item.buttons gets the wrapped lines, with lookText appended when the item is cancelable.
        // item.margin is one extra text row and item.width the stacked height of all lines. Three
        // lines at textSize 12 and lineGap 8 give width 36 + 16 = 52 and margin 20.
        item.buttons = item.cancelable ? splitWithLookSuffix(item, paint, dimens.textWidth)
                : splitLines(item, paint, dimens.textWidth);

        item.margin = dimens.textSize + dimens.lineGap;
        item.width = item.buttons.length * dimens.textSize + (item.buttons.length - 1) * dimens.lineGap;
    }

    /**
     * Greedy wrap. From cursor, end shrinks one character at a time until measureText of
     * cursor..end fits maxWidth; that slice becomes a line and end resets to the full length. An
     * empty message gives an empty array.
     */
    private static String[] splitLines(DialogHelper.DialogConfig item, Paint paint, int maxWidth) {
        List<String> lines = new ArrayList<>();
        int cursor = 0;
        int size = item.message.length();
        int end = size;
        while (cursor < end) {
            if (paint.measureText(item.message, cursor, end) > maxWidth) {
                end--;
            } else {
                lines.add(item.message.substring(cursor, end));
                cursor = end;
                end = item.message.length();
            }
        }

        String[] results = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            results[i] = lines.get(i);
        }
        lines.clear();

        return results;
    }

    /**
     * lookText joins the last line only when the combined width is strictly below maxWidth;
     * otherwise it becomes its own final line.
     */
    private static String[] splitWithLookSuffix(DialogHelper.DialogConfig item, Paint paint, int maxWidth) {
        String[] results = splitLines(item, paint, maxWidth);
        if (results.length == 0) {
            return results;
        }

        String lastLine = results[results.length - 1];
        if (paint.measureText(lastLine + lookText) < maxWidth) {
            results[results.length - 1] = lastLine + lookText;
        } else {
            // Add as a new line
            String[] temp = new String[results.length + 1];
            System.arraycopy(results, 0, temp, 0, results.length);
            temp[results.length] = lookText;
            results = temp;
        }

        return results;
    }

    /**
     * setAlpha must follow setColor, because setColor also replaces the alpha. 0x80 is about half
     * opacity.
     */
    void applyHintPaint() {
        paint.setColor(style.colors.ink);
        paint.setAlpha(0x80);
        paint.setTextSize(style.dimens.textSize);
    }

    /**
     * Opaque white for the box and arrow; the text size is left unchanged.
     */
    private void resetPaint() {
        paint.setColor(Color.WHITE);
        paint.setAlpha(0xff);
    }

    void applyTitlePaint() {
        paint.setTextSize(style.dimens.titleHeight);
        paint.setColor(style.colors.accent);
        paint.setAlpha(0xff);
    }

    private void applyLookPaint() {
        paint.setTextSize(style.dimens.textSize);
        paint.setColor(style.colors.accent);
        paint.setAlpha(0xff);
    }

    /**
     * Alpha is (int)(255 * 0.26) = 66.
     */
    void applyCountPaint() {
        paint.setColor(style.colors.badge);
        paint.setAlpha((int) (0xff * 0.26));
        paint.setTextSize(style.dimens.textSize);
    }

    /**
     * Needs layoutItem and layoutLines to have filled item. item.margin adds the row the count
     * line occupies.
     */
    private float contentHeight() {
        if (isCountHidden()) {
            // Title and text buttons.
            return item.height + item.width;
        }

        return item.height + item.width + item.margin;
    }

    /**
     * In the box, rightPad is the top inset and topPad the right inset. For sides 1 to 4, the pad
     * that setSide fills is therefore the inset on the edge where the tip is drawn.
     */
    private void drawArrow(Canvas canvas) {
        resetPaint();

        // Rectangle
        bounds.set(placement.leftPad, placement.rightPad, getWidth() - placement.topPad,
                getHeight() - placement.bottomPad);
        canvas.drawRoundRect(bounds, style.dimens.arrowSize, style.dimens.arrowSize, paint);

        // Arrow: tip at (x, y), base from (sx, sy) to (ex, ey)
        float x = getWidth() * placement.offsetX;
        // Each branch pins one tip coordinate to its edge. The triangle's base sits arrowSize
        // inward and spans arrowWidth, halved with >>1; with arrowWidth 22 the base runs 11 px to
        // each side of the tip.
        float y = getHeight() * placement.offsetY;
        float sx;
        float sy;
        float ex;
        float ey;
        if (placement.side == 2) {
            x = getWidth();
            sx = x - style.dimens.arrowSize;
            sy = y - (style.dimens.arrowWidth >> 1);
            ex = sx;
            ey = y + (style.dimens.arrowWidth >> 1);
        } else if (placement.side == 1) {
            x = 0;
            sx = x + style.dimens.arrowSize;
            sy = y - (style.dimens.arrowWidth >> 1);
            ex = sx;
            ey = y + (style.dimens.arrowWidth >> 1);
        } else if (placement.side == 3) {
            y = 0;
            sx = x - (style.dimens.arrowWidth >> 1);
            sy = y + style.dimens.arrowSize;
            ex = x + (style.dimens.arrowWidth >> 1);
            ey = sy;
        } else {
            y = getHeight();
            sx = x - (style.dimens.arrowWidth >> 1);
            sy = y - style.dimens.arrowSize;
            ex = x + (style.dimens.arrowWidth >> 1);
            ey = sy;
        }

        path.reset();
        path.moveTo(x, y);
        path.lineTo(sx, sy);
        path.lineTo(ex, ey);
        path.close();

        canvas.drawPath(path, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (item == null) {
            return;
        }

        // The box goes first so text and icon paint over it; cursorY then starts one padding below
        // the top inset.
        drawArrow(canvas);

        // Draw content
        cursorY = style.dimens.padding + placement.rightPad;

        // Each step reads and advances cursorY, so drawCount lands below the lines.
        drawTitle(canvas);
        drawLines(canvas);
        drawIcon(canvas);
        drawCount(canvas);
    }

    private void drawTitle(Canvas canvas) {
        if (!StringUtils.isAllNotEmpty(item.title)) {
            return;
        }

        applyTitlePaint();

        // drawText takes a baseline, so the cursor moves by titleHeight before drawing and by
        // titleGap after.
        cursorY += style.dimens.titleHeight;
        canvas.drawText(item.title, style.dimens.padding + placement.leftPad, cursorY,
                paint);

        cursorY += style.dimens.titleGap;
    }

    private void drawLines(Canvas canvas) {
        if (!StringUtils.isAllNotEmpty(item.title)) {
            // With no title the start moves down by half again: padding 16 and no inset take
            // cursorY from 16 to 24.
            cursorY *= 1.5;
        }

        applyHintPaint();
        String[] lines = item.buttons;
        // Draws every line but the last; the last is drawn below so the look text can sit beside
        // it.
        for (int i = 0; i < lines.length - 1; i++) {
            String line = lines[i];
            cursorY += style.dimens.textSize;
            canvas.drawText(line, style.dimens.padding + placement.leftPad, cursorY,
                    paint);
            cursorY += style.dimens.lineGap;
        }

        if (lines.length == 0) return;

        // Draw content of additional button.
        String lastLine = lines[lines.length - 1];
        int lineY = cursorY + style.dimens.textSize;
        if (item.cancelable) {
            // Drops four characters from the end of the final line. lookText is then drawn in the
            // accent colour where the shortened text ends, and that position is measured while the
            // hint paint is still active.
            lastLine = lastLine.substring(0, lastLine.length() - 4);

            float textWidth = paint.measureText(lastLine);
            applyLookPaint();
            canvas.drawText(lookText, style.dimens.padding + textWidth + placement.leftPad, lineY,
                    paint);
            // Position
            int lookLeft = (int) (style.dimens.padding + textWidth + placement.leftPad);
            int lookRight = (int) (lookLeft + paint.measureText(lookText));
            // The look hit area spans from the line's top (cursorY) to shadowInset below the
            // baseline, and shadowInset beyond each side of the text.
            lookRect.set(lookLeft - style.dimens.shadowInset, cursorY,
                    lookRight + style.dimens.shadowInset,
                    lineY + style.dimens.shadowInset);
        }
        // Draw the normal hint text.
        applyHintPaint();
        // The hint paint is reapplied because applyLookPaint replaced the colour.
        canvas.drawText(lastLine, style.dimens.padding + placement.leftPad, lineY,
                paint);
        cursorY = lineY + style.dimens.lineGap;
    }

    /**
     * The icon is a margin-sized square one margin in from the top-right of the box. At margin 8
     * it is 8x8 px. nextRect widens it by shadowInset 10 on every side, giving a 28x28 touch area.
     */
    private void drawIcon(Canvas canvas) {
        // Draw clear icon.
        int left = getWidth() - 2 * style.dimens.margin - placement.topPad;
        int top = style.dimens.margin + placement.rightPad;
        int right = getWidth() - style.dimens.margin - placement.topPad;
        int bottom = 2 * style.dimens.margin + placement.rightPad;
        Drawable icon = style.icon.icon;
        icon.setBounds(left, top, right, bottom);
        // Position
        nextRect.set(left - style.dimens.shadowInset, top - style.dimens.shadowInset,
                right + style.dimens.shadowInset, bottom + style.dimens.shadowInset);
        icon.draw(canvas);
    }

    /**
     * The text is nextText formatted with getCount(), while x comes from the width of the
     * unformatted nextText, measured in from the right edge past topPad and arrowOffset. The
     * baseline follows the lines unless the view is exactly minHeight tall; then it sits one
     * padding above the bottom.
     */
    private void drawCount(Canvas canvas) {
        if (isCountHidden()) {
            return;
        }

        String text = String.format(nextText, getCount());

        applyCountPaint();
        int countX = (int) (getWidth() - placement.topPad - style.dimens.arrowOffset - paint
                .measureText(nextText));
        int countY = cursorY + style.dimens.textSize;
        if (getHeight() == style.dimens.minHeight) {
            countY = (int) (getHeight() - style.dimens.padding);
        }
        canvas.drawText(text, countX, countY, paint);
        // Position
        countRect.set(countX - style.dimens.shadowInset, cursorY,
                (int) (countX + paint.measureText(text)) + style.dimens.shadowInset,
                countY + style.dimens.shadowInset);

    }

    /**
     * Comparisons are strict, so a touch exactly on an edge misses and an empty rect never
     * matches.
     */
    private boolean contains(Rect rect, float x, float y) {
        return x > rect.left && x < rect.right && y > rect.top && y < rect.bottom;
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onConfirm();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (item == null) return false;

        // Only ACTION_DOWN triggers a hook. nextRect is checked first, lookRect only when
        // cancelable, and countRect only when hasCount. Returning true keeps the rest of the
        // gesture on this view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();
            if (contains(nextRect, x, y)) {
                onNextClick(true);
            } else if (item.cancelable && contains(lookRect, x, y)) {
                notifyListener();
            } else if (hasCount() && contains(countRect, x, y)) {
                onLookClick(true);
            }
        }

        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec's mode is reused for both dimensions. With no item both sizes are 0;
        // otherwise the sizes are maxWidth by measureHeight.
        int mode = MeasureSpec.getMode(widthMeasureSpec);

        if (item == null) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(0, mode), MeasureSpec.makeMeasureSpec(0, mode));
        } else {
            super.onMeasure(MeasureSpec.makeMeasureSpec(style.dimens.maxWidth, mode),
                    MeasureSpec.makeMeasureSpec(measureHeight(), mode));
        }
    }
}

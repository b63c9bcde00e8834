/*
 * Renders a small HTML-like markup as justified text drawn one character at a time, and reports
 * taps on linked characters. parseText splits the text into one Cell per character, carrying the
 * color, bold and link taken from font, b and a tags, plus a break cell for each br tag. onMeasure
 * runs layoutLines to group cells into Lines, spreading leftover width over the cells of every
 * wrapped line, then sizes the view to the widest line. onDraw paints each line at successive
 * baselines and records every cell's touch rectangle, which onTouchEvent hit-tests later, so taps
 * only resolve after a draw. The cells, lines and baselines lists are shared state rebuilt by
 * these steps in that order.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlignTextView extends View {
    // A regular expression, which finds all supported tags.
    private final static String PATTERN = "<font\\s+?color=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</font\\s*?>"
            + "|<b\\s*?>\\s*?<font\\s+?color=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</font\\s*?>\\s*?</b\\s*?>"
            + "|<b\\s*?>(\\S*?)</b\\s*?>"
            + "|<a\\s+?href=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</a\\s*?>"
            + "|<a\\s+?href=[\"'](\\S+?)[\"']\\s+?style=[\"']color:(\\S+?)[\"']\\s*?>(\\S+?)</a\\s*?>"
            + "|<font\\s+?size=[\"'](\\S+?)[\"']\\s*?/>"
            + "|<br\\s*?/\\s*?>";

    /**
     * Pixels per one sp, used to convert sp sizes; pxScale below is pixels per one dp.
     */
    private final float spScale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1,
            getResources().getDisplayMetrics());
    private final float pxScale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
            getResources().getDisplayMetrics());

    private float spTextSize;           // PX, converted from SP
    private float lineSpacing;          // PX, the additional spacing between lines.
    private float paddingX;             // PX
    private float paddingY;             // PX
    private float lineHeight;           // PX, computed from the font metrics, not set.
    private int textColor;
    private String text = "";

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /**
     * Baseline y of each drawn line, refilled by onDraw; a cell's touch area spans from the
     * previous line's baseline down to its own.
     */
    private final ArrayList<Float> baselines = new ArrayList<>();
    private final List<Line> lines = new ArrayList<>();
    private final List<Cell> cells = new ArrayList<>();

    private ResultCallback<String> labelClickListener;

    /**
     * Every cell of the text to be drawn.
     */
    private static class Cell {
        /**
         * The letter in this cell.
         */
        String text;
        /**
         * The letter color, which may be different from the base color.
         */
        int color;
        /**
         * Letter style.
         */
        boolean bold;
        /**
         * Link address.
         */
        String link;

        /**
         * PX, width of the letter
         */
        float width;

        /**
         * Set for a '&lt;br/&gt;' tag, which breaks the line.
         */
        boolean newline;

        // Touch area of the cell, filled when drawing in the canvas.
        float[] xRange;  // [horizontal left, horizontal right]
        float[] yRange;  // [vertical top, vertical bottom]

        Cell(int baseColor) {
            color = baseColor;
        }
    }

    /**
     * A line with several cells of the text.
     */
    private static class Line {
        /**
         * A line's cells.
         */
        Cell[] cells;
        /**
         * The extra margin will be filled in every cell.
         */
        float extraSpacing;
    }

    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        init();
    }

    /**
     * Defaults are 13sp text, no padding, line spacing of a tenth of the text size, and black;
     * parsing the empty text leaves no cells.
     */
    private void init() {
        spTextSize = 13 * spScale;
        paddingX = 0 * pxScale;
        paddingY = 0 * pxScale;
        lineSpacing = spTextSize * 0.1f;
        textColor = Color.BLACK;
        text = "";

        parseText();
        updateFontMetrics();

        paint.setColor(textColor);
        paint.setTextSize(spTextSize);
    }

    /**
     * 按 sp 单位设置文字大小
     */
    private void applyTextSize(float sp) {
        spTextSize = sp * spScale;
        paint.setTextSize(spTextSize);
    }

    /**
     * @param lineSpacingDp 按 dp 设置行间距
     */
    private void applyLineSpacing(float lineSpacingDp) {
        this.lineSpacing = lineSpacingDp * pxScale;
    }

    private void applyTextColor(int color) {
        textColor = color;
        paint.setColor(textColor);
    }

    private void applyText(String desc) {
        // A null text is ignored and the previous content is kept.
        if (desc == null) {
            return;
        }

        text = desc;
        parseText();
        // Must run after parseText, because a font size tag changes the text size during parsing
        // and the line height has to be read from that new size.
        updateFontMetrics();
        requestLayout();
    }

    /**
     * 绘制一行文字
     */
    private void drawLine(Canvas canvas, Line line, float bottom, int lineIndex) {
        // Each cell advances x by its measured width plus the line's extraSpacing, so the spacing
        // follows every cell, including the last one on the line.
        float left = paddingX;
        for (int i = 0, cellCount = line.cells.length; i < cellCount; i++) {
            Cell cell = line.cells[i];
            // 逐个绘制字符
            paint.setTypeface(cell.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            paint.setColor(cell.color);
            canvas.drawText(cell.text, left, bottom, paint);
            // 记录字符的点击区域
            cell.xRange = new float[]{left, left + cell.width + line.extraSpacing};
            // The first line's touch area reaches up to the top of the view; later lines start at
            // the previous line's baseline, so each band covers the text above its own baseline.
            cell.yRange = lineIndex == 0
                    ? new float[]{0, bottom}
                    : new float[]{baselines.get(lineIndex - 1), bottom};

            left += cell.width + line.extraSpacing;
        }
    }

    /**
     * Returns the total text height: lineHeight per line, lineSpacing between lines and paddingY
     * on both sides; three lines with lineHeight 20, spacing 2 and padding 4 give 20*3 + 2*2 + 8 =
     * 72.
     */
    private float layoutLines(float width) {
        lines.clear();

        float maxLineWidth = width - paddingX * 2;

        int lineIndex = 0;
        float toLineWidth = 0;
        int lineStart = 0;
        for (int cellIndex = 0, cellCount = cells.size(); cellIndex < cellCount; ++cellIndex) {
            Cell cell = cells.get(cellIndex);
            // 垂直分行
            if (cell.newline) {
                lines.add(createLine(lineStart, cellIndex, 0));
                lineStart = cellIndex + 1;
                lineIndex++;
                toLineWidth = 0;
                continue;
            }

            // 计算宽度，进行水平分行和水平调整间距
            paint.setTypeface(cell.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            cell.width = paint.measureText(cell.text);
            toLineWidth += cell.width;
            // 超过行宽就转到下一行
            if (toLineWidth > maxLineWidth) {
                // 将本行剩余的宽度平均分配到本行每个字符的间距上，使两端对齐
                float avgCellWidth = (maxLineWidth - toLineWidth + cell.width) / (cellIndex - lineStart);
                lines.add(createLine(lineStart, cellIndex, avgCellWidth));

                // 纵向行数增加
                lineStart = cellIndex;
                lineIndex++;
                toLineWidth = cell.width;
            }
        }
        // 最后一行
        lines.add(createLine(lineStart, cells.size(), 0));

        return lineHeight * (lineIndex + 1)
                + lineSpacing * lineIndex
                + paddingY * 2;
    }

    /**
     * Returns the widest line including horizontal padding and justification spacing; layoutLines
     * always leaves at least one line, so Collections.max has input.
     */
    private float maxLineWidth() {
        List<Float> usages = new ArrayList<>();
        for (Line line : lines) {
            float used = paddingX * 2;
            for (Cell cell : line.cells) {
                used += cell.width + line.extraSpacing;
            }
            usages.add(used);
        }
        return Collections.max(usages);
    }

    private void updateFontMetrics() {
        paint.setTextSize(spTextSize);
        // Line height uses the bold face, so every line gets the same height whether or not it
        // holds bold cells.
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        lineHeight = fontMetrics.bottom - fontMetrics.top;
    }

    private Line createLine(int start, int end, float extraSpacing) {
        Line line = new Line();
        line.cells = new Cell[end - start];
        line.extraSpacing = extraSpacing;
        for (int i = start; i < end; ++i) {
            line.cells[i - start] = cells.get(i);
        }
        return line;
    }

    /**
     * Returns the base text color when the value is not a color that Color.parseColor accepts.
     */
    private int parseTagColor(String value) {
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException error) {
            return textColor;
        }
    }

    /**
     * Parse the text into cells.
     */
    private void parseText() {
        cells.clear();

        final Pattern pattern = Pattern.compile(PATTERN);
        final List<Tag> tags = new ArrayList<>();

        // Fill and parse tags in the input text.
        Matcher matcher = pattern.matcher(text);
        // Each match becomes a Tag; a size tag gets empty text and a break tag is marked by the
        // text "enter".
        while (matcher.find()) {
            Tag tag = new Tag();
            tag.fullMatch = matcher.group(0);
            if (matcher.group(1) != null) {
                // An unknown color falls back to the base text color.
                tag.color = parseTagColor(matcher.group(1));
                tag.text = matcher.group(2);
            } else if (matcher.group(3) != null) {
                tag.color = parseTagColor(matcher.group(3));
                tag.text = matcher.group(4);
                tag.bold = true;
            } else if (matcher.group(5) != null) {
                tag.text = matcher.group(5);
                tag.bold = true;
                tag.color = textColor;
            } else if (matcher.group(6) != null) {
                tag.link = matcher.group(6);
                tag.text = matcher.group(7);
                tag.color = textColor;
            } else if (matcher.group(8) != null) {
                tag.link = matcher.group(8);
                tag.color = parseTagColor(matcher.group(9));
                tag.text = matcher.group(10);
            } else if (matcher.group(11) != null) {
                // A size tag changes the text size of the whole view, not just the text after it;
                // an unparsable size falls back to 13sp.
                float sp;
                try {
                    sp = Float.parseFloat(matcher.group(11));
                } catch (Throwable error) {
                    error.printStackTrace();
                    sp = 13;
                }
                applyTextSize(sp);

                tag.text = "";
            } else {
                // <br/>
                tag.text = "enter";
            }
            tags.add(tag);
        }

        // Split the text into cells.
        int searchIndex = 0;
        for (Tag tag : tags) {
            // Characters between the previous tag's end and this tag become plain cells in the
            // base color; only br tags break lines, not newline characters.
            int tagIndex = text.indexOf(tag.fullMatch, searchIndex);
            // 1/ Fill the text without tag as a normal text.
            for (int i = searchIndex; i < tagIndex; i++) {
                Cell cell = new Cell(textColor);
                cell.text = String.valueOf(text.charAt(i));
                cells.add(cell);
            }

            // 2/ Fill the tagged text as a special line, or a cell.
            if (tag.text.isEmpty()) {
                Cell cell = new Cell(textColor);
                cell.text = "";
                cells.add(cell);
            } else if (tag.text.equals("enter")) {
                Cell cell = new Cell(textColor);
                cell.text = "";
                cell.newline = true;
                cells.add(cell);
            } else {
                char[] letters = tag.text.toCharArray();
                for (char letter : letters) {
                    // Every letter of the tagged text is a cell
                    String alpha = String.valueOf(letter);

                    Cell cell = new Cell(textColor);
                    cell.text = alpha;
                    cell.color = tag.color;
                    cell.bold = tag.bold;
                    cell.link = tag.link;
                    cells.add(cell);
                }
            }

            // Continue past this tag, so that the next indexOf searches after it.
            searchIndex = tagIndex + tag.fullMatch.length();
        }

        // 3/ Fill the rest of the text without tag as a normal text.
        for (int i = searchIndex; i < text.length(); i++) {
            Cell cell = new Cell(textColor);
            cell.text = String.valueOf(text.charAt(i));
            cells.add(cell);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec's size is used as the wrap limit whatever its mode, and both dimensions
        // are then forced to exactly the measured text, truncated to whole pixels.
        float textHeight = layoutLines(MeasureSpec.getSize(widthMeasureSpec));

        int width = MeasureSpec.makeMeasureSpec((int) maxLineWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec((int) textHeight, MeasureSpec.EXACTLY);
        super.onMeasure(width, height);
    }

    public void setPaddingX(float paddingX) {
        this.paddingX = paddingX * pxScale;
    }

    public void setPaddingY(float paddingY) {
        this.paddingY = paddingY * pxScale;
    }

    /**
     * @param content     文本
     * @param typedColor  颜色，经 ResourceUtils 解析
     * @param lineSpacing 行间距，dp
     * @param textSize    sp大小
     */
    public void setContent(String content, int typedColor, float lineSpacing, int textSize) {
        // Empty or null content hides the view; a font size tag inside the content overrides
        // textSize, because applyText parses after applyTextSize.
        setVisibility(TextUtils.isEmpty(content) ? GONE : VISIBLE);
        applyTextColor(ResourceUtils.getColor2(typedColor));
        applyLineSpacing(lineSpacing);
        applyTextSize(textSize);
        applyText(content);
        // Requests a redraw; bindContent skips this and relies on the requestLayout inside
        // applyText.
        invalidate();
    }

    /**
     * 绑定文本内容，不主动触发 onDraw
     *
     * @param content     文本
     * @param typedColor  颜色，经 ResourceUtils 解析
     * @param lineSpacing 行间距，dp
     * @param textSize    sp大小
     */
    public void bindContent(String content, int typedColor, float lineSpacing, int textSize) {
        setVisibility(TextUtils.isEmpty(content) ? GONE : VISIBLE);
        applyTextColor(ResourceUtils.getColor2(typedColor));
        applyLineSpacing(lineSpacing);
        applyTextSize(textSize);
        applyText(content);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        baselines.clear();

        // The first baseline sits one text size below the top padding; each following baseline
        // moves down by lineHeight plus lineSpacing.
        float drawY = paddingY + spTextSize;
        for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
            Line line = lines.get(lineIndex);
            drawLine(canvas, line, drawY, lineIndex);

            baselines.add(drawY);
            // Update draw index for the next line.
            drawY += lineHeight + lineSpacing;
        }
    }

    public void setOnALabelClick(ResultCallback<String> listener) {
        labelClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Cells not drawn since the last parse have no touch area and are skipped.
        for (Cell cell : cells) {
            if (cell.xRange == null
                    || cell.yRange == null) {
                continue;
            }

            if (!isInside(x, cell.xRange[0], cell.xRange[1])) {
                continue;
            }

            if (!isInside(y, cell.yRange[0], cell.yRange[1])) {
                continue;
            }

            // The first hit cell that carries a link reports it through the listener, and the
            // event is returned as not consumed; hits on cells without a link fall through to the
            // default handling.
            if (!TextUtils.isEmpty(cell.link) && labelClickListener != null) {
                labelClickListener.onResult(new AlResult<>(AlResult.OK, cell.link));
                return false;
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * True when x lies within [l, r] for l ≤ r: with l=10 and r=20, x=15 gives max 15 and min 15,
     * while x=25 gives 25 against 20.
     */
    public boolean isInside(float x, float l, float r) {
        return Math.max(l, x) == Math.min(x, r);
    }

    /**
     * A tag found in the text.
     */
    private static class Tag {
        /**
         * The whole string contains this tag and its content.
         */
        String fullMatch;
        /**
         * Cell text.
         */
        String text;
        /**
         * Cell text bold style enabled.
         */
        boolean bold;
        /**
         * Color for the cell text.
         */
        int color;
        /**
         * Link attached for the cell text.
         */
        String link;
    }
}

/*
 * Holds the style of the privacy agreement text and assembles its content. applyAttribute takes
 * the size, color and a tag color from the layout, and applyPrivacyPairs builds the full text from
 * a PrivacyProtocol, collecting clickable segments in order. The getters return link text and URL
 * by position, with empty strings past the end, and two colors that fall back to the tag color
 * when the protocol set none.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.support.annotation.NonNull;

import cn.m4399.operate.PrivacyProtocol;
import cn.m4399.operate.support.ResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * @description: 表示页面中的运营商协议文字样式。
 */
class PrivacyAttr extends AttrParser {
    /**
     * A resource id, not a color value, used only as the "not set" marker that getOpColor and
     * getApColor compare against.
     */
    private static final int defaultColor = android.R.color.transparent;

    // 协议拼接的整段文字及其大小
    String text;
    int textSize, textColor;
    // 文案的静态颜色
    private int opColor = defaultColor;
    // 文案跳转 url 的颜色（已配置 url 的颜色）
    private int tagColor;
    // 文案中需要跳转的超链接颜色
    private int apColor = defaultColor;

    private final List<PrivacyProtocol.ClickableSegment> privacyPairs = new ArrayList<>();

    @Override
    boolean matchesId(int id) {
        return ResourceUtils.getIdByName("ct_auth_privacy_text") == id;
    }

    @Override
    void applyAttribute(String attribute, String value, int resId) {
        switch (attribute) {
            case "textColor":
                textColor = parseColor(value, 0x66000000);
                break;
            case "textSize":
                textSize = parseSpDimen(value, 12);
                break;
            case "tag":
                // The tag attribute is read as a color string such as "#0090FF", and a failed
                // parse gives 0xFF0090FF.
                tagColor = parseColor(value, 0xFF0090FF);
                break;
        }
    }

    /**
     * Each item gets a placeholder at its own index: plain items get the fixed marker, and the
     * others get their own text. The array then fills the format, so items [plain, link "Terms"]
     * with format "%s and %s" give "<marker> and Terms".
     */
    public void applyPrivacyPairs(PrivacyProtocol protocol) {
        PrivacyProtocol.PrivacyItem[] items = protocol.getItems();
        String[] placeholders = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            PrivacyProtocol.PrivacyItem item = items[i];
            boolean isPlainPrivacyItem = item instanceof PrivacyProtocol.PlainPrivacyItem;
            if (isPlainPrivacyItem) {
                placeholders[i] = "$$运营商条款$$";
            } else {
                placeholders[i] = item.getText();
            }

            // With several items of one kind, the last one's color wins. Clickable segments are
            // appended and never cleared, so a second call adds them again.
            if (isPlainPrivacyItem) {
                this.opColor = item.getColor();
            } else if (item instanceof PrivacyProtocol.ClickableSegment) {
                this.apColor = item.getColor();
                this.privacyPairs.add((PrivacyProtocol.ClickableSegment) item);
            }
        }

        if (protocol.getTextFormat() != null) {
            this.text = String.format(protocol.getTextFormat(), placeholders);
        } else {
            // The cast spreads the placeholders as separate format arguments.
            this.text = ResourceUtils.getFormattedStringByName(protocol.getTextResName(), (Object[]) placeholders);
        }
    }

    /**
     * Uses the XML tag color unless a plain item supplied its own. getApColor applies the same
     * rule to clickable items.
     */
    int getOpColor() {
        return opColor == defaultColor ? tagColor : opColor;
    }

    int getApColor() {
        return apColor == defaultColor ? tagColor : apColor;
    }

    /**
     * Positions outside the collected segments, negative or too large, return "", so callers can
     * always ask for four.
     */
    String getPrivacyText(int position) {
        if (position > -1 && position < privacyPairs.size()) {
            return privacyPairs.get(position).getText();
        } else {
            return "";
        }
    }

    String getPrivacyUrl(int position) {
        if (position > -1 && position < privacyPairs.size()) {
            return privacyPairs.get(position).getUrl();
        } else {
            return "";
        }
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CmPrivacyAttr{");
        sb.append("text='").append(text).append('\'');
        sb.append(", textSize=").append(textSize);
        sb.append(", textColor=").append(textColor);
        sb.append(", opColor=").append(opColor);
        sb.append(", tagColor=").append(tagColor);
        sb.append(", apColor=").append(apColor);
        sb.append(", privacyPairs=").append(Arrays.toString(privacyPairs.toArray()));
        sb.append('}');
        return sb.toString();
    }
}

package cn.m4399.operate;

import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.support.ResourceUtils;

/**
 * The agreement line of the one-key auth page: a format whose arguments are the items' texts in
 * order; clickable items open their agreement page.
 */
public class PrivacyProtocol {
    private final String format;
    private final PrivacyItem[] items;

    /**
     * Items are kept as given; a null item is reported by getErrorMessageId.
     */
    public PrivacyProtocol(String format, PrivacyItem[] items) {
        this.format = format;
        this.items = items;
    }

    public PrivacyItem[] getItems() {
        return items;
    }

    public String getTextFormat() {
        return format;
    }

    /**
     * The string resource used as format when none is given.
     */
    public String getTextResName() {
        return "m4399_login_account_privacy_basic";
    }

    /**
     * @return 0 when every item is set, else the message of the broken config
     */
    public int getErrorMessageId() {
        // The first null item decides; an empty array counts as complete.
        for (PrivacyItem item : items) {
            if (item == null) {
                return ResourceUtils.getStringId("m4399_login_error_config_miss");
            }
        }
        return 0;
    }

    public abstract static class PrivacyItem {
        private final int color;

        PrivacyItem(int color) {
            this.color = color;
        }

        public abstract String getText();

        /**
         * ARGB colour of the item's text, 0 for none.
         */
        public int getColor() {
            return color;
        }
    }

    /**
     * The carrier's own terms, named after the current network operator.
     */
    public static class PlainPrivacyItem extends PrivacyItem {
        public PlainPrivacyItem(int colorRes) {
            // Takes a colour resource and resolves it once, here; ClickableSegment takes the
            // colour value itself.
            super(ResourceUtils.getColor2(colorRes));
        }

        @Override
        public String getText() {
            // Read on every call, so the text follows the operator in use; empty when that
            // operator has no terms.
            int res = MNC.current().privacyProtocol();
            return res == 0 ? "" : ResourceUtils.getString3(res);
        }
    }

    public static class ClickableSegment extends PrivacyItem {
        private final String text;
        private final String url;

        /**
         * color is an ARGB value, not a resource id.
         */
        public ClickableSegment(String text, int color, String url) {
            super(color);
            this.text = text;
            this.url = url;
        }

        @Override
        public String getText() {
            return text;
        }

        public String getUrl() {
            return url;
        }
    }
}

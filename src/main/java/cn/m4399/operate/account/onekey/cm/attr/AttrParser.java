/*
 * Base for the readers that pull styling values out of a layout XML. A subclass picks its view id
 * through matchesId and handles each attribute in applyAttribute, while parseAttributes feeds it
 * every attribute of the current tag. The static helpers turn raw attribute strings into ints,
 * colors or strings. They accept either inline values or resource references written as "@"
 * followed by a numeric id, and return a default on any error. screenHeightDp holds the screen
 * height in dp, computed when the class is initialized.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.DisplayMetrics;

import cn.m4399.operate.support.ResourceUtils;

abstract class AttrParser {

    protected static int screenHeightDp = computeScreenHeight();

    abstract boolean matchesId(int id);

    abstract void applyAttribute(String attribute, String value, int resId);

    void parseAttributes(XmlResourceParser parser) {
        // getAttributeResourceValue returns the given 0 for attributes that are not resource
        // references, so subclasses receive resId 0 for inline values.
        int count = parser.getAttributeCount();
        for (int i = 0; i < count; i += 1) {
            String attribute = parser.getAttributeName(i);
            applyAttribute(attribute, parser.getAttributeValue(i),
                    parser.getAttributeResourceValue(i, 0));
        }
    }

    static int parseColor(String color, int defaultValue) {
        // The color may be defined by color resource.
        try {
            if (color.startsWith("@")) {
                int colorId = Integer.parseInt(color.replace("@", ""));
                @SuppressWarnings("deprecation")
                int parse = ResourceUtils.getResources2().getColor(colorId);
                return parse;
            } else {
                return Color.parseColor(color);
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * "16.0dip" gives 16 by truncation. A resource reference is read in pixels and converted with
     * Dimens.pxToSp. Values with other suffixes, such as "dp" or "px", fall through to
     * defaultValue.
     */
    static int parseDipDimen(String dimen, int defaultValue) {
        // The dimen may be defined by dimen resource.
        try {
            if (dimen.endsWith("dip")) {
                return (int) Float.parseFloat(dimen.replace("dip", ""));
            } else if (dimen.startsWith("@")) {
                int dimenId = Integer.parseInt(dimen.replace("@", ""));
                int dimenPx = ResourceUtils.getDimenPixelOffset(dimenId);
                return Dimens.pxToSp(dimenPx);
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }

        return defaultValue;
    }

    /**
     * Same scheme with an "sp" suffix, so "14.0sp" gives 14, and resource references go through
     * the same pixel conversion.
     */
    static int parseSpDimen(String dimen, int defaultValue) {
        // The dimen may be defined by dimen resource.
        try {
            if (dimen.endsWith("sp")) {
                return (int) Float.parseFloat(dimen.replace("sp", ""));
            } else if (dimen.startsWith("@")) {
                int dimenId = Integer.parseInt(dimen.replace("@", ""));
                int dimenPx = ResourceUtils.getDimenPixelOffset(dimenId);
                return Dimens.pxToSp(dimenPx);
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }

        return defaultValue;
    }

    /**
     * Inline text is returned as it is, while "@" plus an id is looked up as a string resource. If
     * that lookup fails, the defaultStringId string is used instead.
     */
    static String parseString(String value, int defaultStringId) {
        // The value may be defined by string resource.
        try {
            if (!value.startsWith("@")) return value;

            return ResourceUtils.getString3(Integer.parseInt(value.replace("@", "")));
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }

        return ResourceUtils.getString3(defaultStringId);
    }

    static int computeScreenHeight() {
        DisplayMetrics metrics = ResourceUtils.getResources2().getDisplayMetrics();
        // Converts pixels to dp: 1920 px at density 3.0 gives 640.
        return (int) (metrics.heightPixels / metrics.density);
    }

    /**
     * Resources are passed on by entry name. An id of 0 or any id that cannot be found throws
     * inside the call and yields defaultValue.
     */
    static String getResourceName(int resId, String defaultValue) {
        try {
            return ResourceUtils.getResources2().getResourceEntryName(resId);

        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }

        return defaultValue;
    }

}

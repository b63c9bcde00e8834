/*
 * Walks a state-list drawable XML and records which drawable resource name goes with state_checked
 * false and with state_checked true. On each start tag, the state_checked value decides which
 * field that tag's drawable attribute fills, and tags without that attribute are skipped. Any
 * exception while reading sets both fields to the given fallback names.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.content.res.XmlResourceParser;

import cn.m4399.operate.support.ResourceUtils;

/*
 * @description: 通过 CheckBox 分析两种状态下图片的引用。
 */
class CheckBoxDrawables {
    // checkbox 区分 checked 状态和 uncheck 状态的图片
    String uncheckedDrawable;
    String checkedDrawable;

    /**
     * If the selector has no item for one state, that field stays null, and a later item for the
     * same state overwrites an earlier one. An exception replaces both fields, even ones already
     * read.
     */
    void loadDrawables(int checkImages, String uncheckName, String checkedName) {
        try {
            XmlResourceParser states = ResourceUtils.getResources2().getXml(checkImages);
            // getEventType and next step through the document. A malformed file throws, and the
            // catch handles it.
            while (states.getEventType() != XmlResourceParser.END_DOCUMENT) {
                if (states.getEventType() == XmlResourceParser.START_TAG) {
                    String checked = parseCheckedState(states);
                    if ("false".equals(checked)) {
                        uncheckedDrawable = parseDrawable(states, uncheckName);
                    } else if ("true".equals(checked)) {
                        checkedDrawable = parseDrawable(states, checkedName);
                    }
                }
                states.next();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();

            uncheckedDrawable = uncheckName;
            checkedDrawable = checkedName;
        }
    }

    private String parseCheckedState(XmlResourceParser parser) {
        int count = parser.getAttributeCount();
        for (int i = 0; i < count; i++) {
            if ("state_checked".equals(parser.getAttributeName(i))) {
                return parser.getAttributeValue(i);
            }
        }

        // An empty result matches neither "false" nor "true", so the caller ignores the tag.
        return "";
    }

    private String parseDrawable(XmlResourceParser parser, String defaultValue) {
        int count = parser.getAttributeCount();
        for (int i = 0; i < count; i++) {
            if ("drawable".equals(parser.getAttributeName(i))) {
                // A drawable given inline rather than as a reference yields 0, and getResourceName
                // then returns the default name.
                int resId = parser.getAttributeResourceValue(i, 0);
                return AttrParser.getResourceName(resId, defaultValue);
            }
        }

        return defaultValue;
    }

}

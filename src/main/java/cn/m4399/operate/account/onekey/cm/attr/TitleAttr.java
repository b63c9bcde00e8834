/*
 * Reads the web page title's text size and color from a separate layout. parseLayout walks every
 * tag, gets each tag's id from XmlAttrReader.findResourceAttr, and passes a matching tag's
 * attributes to applyAttribute. loadLayout wraps it so that parse and IO errors are only printed,
 * leaving the fields as they were.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.content.res.XmlResourceParser;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.ResourceUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class TitleAttr extends AttrParser {
    int titleSize, titleColor;

    void loadLayout(int webLayout) {
        try {
            parseLayout(webLayout);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void parseLayout(int webLayout) throws XmlPullParserException, IOException {
        XmlResourceParser parser = ResourceUtils.getResources2().getXml(webLayout);
        while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlResourceParser.START_TAG) {
                // A result of 0 is skipped without calling matchesId.
                int id = XmlAttrReader.findResourceAttr(parser);
                // Every matching tag is applied, so if the id appears more than once, the last
                // tag's values remain.
                if (id != 0 && matchesId(id)) {
                    parseAttributes(parser);
                }
            }
            parser.next();
        }
    }

    @Override
    boolean matchesId(int id) {
        return ResourceUtils.getIdByName("ct_account_webview_title") == id;
    }

    @Override
    void applyAttribute(String attr, String value, int resId) {
        switch (attr) {
            case "textSize":
                // 16 applies only to unparseable values, and an absent attribute leaves 0.
                titleSize = parseSpDimen(value, 16);
                break;
            case "textColor":
                // Falls back to opaque dark grey, 0xFF333333.
                titleColor = parseColor(value, 0xFF333333);
                break;
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "CmPrivacyActivity{" +
                "titleTvSize=" + titleSize +
                ", titleTvColor=" + titleColor +
                '}';
    }
}

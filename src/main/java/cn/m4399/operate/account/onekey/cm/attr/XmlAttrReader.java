/*
 * Walks a compiled XML resource. At each start tag it takes the resource id held by the first
 * attribute that passes findResourceAttr's name check. Every parser whose matchesId accepts that
 * id reads the tag's attributes, so several parsers can receive the same tag. Parse errors are
 * printed and swallowed, which leaves the parsers with whatever they read before the failure.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.content.res.XmlResourceParser;

import cn.m4399.operate.support.ResourceUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlAttrReader {

    static int findResourceAttr(XmlResourceParser xmlParser) {
        int attrCount = xmlParser.getAttributeCount();
        for (int i = 0; i < attrCount; i++) {
            String currNs = xmlParser.getAttributeName(i);
            if (currNs.equals("")) {
                return xmlParser.getAttributeResourceValue(i, 0);
            }
        }
        // 0 also means "no id", the same default that getAttributeResourceValue returns, so tags
        // without a usable attribute are skipped.
        return 0;
    }

    private void readXml(int xmlId, AttrParser... parsers) throws XmlPullParserException, IOException {
        XmlResourceParser xmlParser = ResourceUtils.getResources2().getXml(xmlId);
        int eventType;
        while ((eventType = xmlParser.getEventType()) != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                int resId = findResourceAttr(xmlParser);
                if (resId != 0) {
                    for (AttrParser parser : parsers) {
                        if (parser.matchesId(resId)) parser.parseAttributes(xmlParser);
                    }
                }
            }
            // Because the parser advances at the end of the loop, the current event is inspected
            // before moving on, starting with START_DOCUMENT.
            xmlParser.next();
        }
    }

    public void parse(int xmlId, AttrParser... parsers) {
        try {
            readXml(xmlId, parsers);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

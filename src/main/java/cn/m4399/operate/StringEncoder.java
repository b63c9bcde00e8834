/*
 * urlEncode applies UTF-8 form encoding and returns the input unchanged if the charset is
 * rejected. base64Encode encodes the default-charset bytes as URL-safe Base64 with no line breaks.
 * encodeAll concatenates its arguments, using empty text for nulls, then Base64-encodes the
 * result.
 */
package cn.m4399.operate;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import cn.m4399.operate.support.Logger;

public class StringEncoder {

    public static String urlEncode(String str) {
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.wtfFormat(e.getMessage());
            return str;
        }
    }

    public static String base64Encode(CharSequence original) {
        return Base64.encodeToString(original.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static String encodeAll(Object... strs) {
        StringBuilder builder = new StringBuilder();
        for (Object str : strs) {
            if (str == null) {
                str = "";
            }
            builder.append(str);
        }
        return base64Encode(builder.toString());
    }
}

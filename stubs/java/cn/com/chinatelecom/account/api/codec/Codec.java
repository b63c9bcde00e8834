package cn.com.chinatelecom.account.api.codec;

import android.util.Base64;

/**
 * Stand-in for the China Telecom one-key login SDK's text codec, which cannot be had here: it
 * decodes Base64 text.
 */
public final class Codec {
    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}

/*
 * Checks that StringEncoder.encodeAll joins its items, writing null as nothing and 7 as its text,
 * and encodes "a>7?" as URL-safe Base64; padding is stripped before comparing.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringEncoderTest {

    @Test
    public void encodeAllJoinsItemsWithNullsAsEmptyInUrlSafeBase64() {
        String encoded = StringEncoder.encodeAll("a>", null, 7, "?");
        assertEquals("YT43Pw", encoded.replace("=", ""));
        assertEquals("a>7?", new String(Base64.decode(encoded, Base64.URL_SAFE)));
    }
}

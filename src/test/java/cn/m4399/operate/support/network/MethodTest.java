package cn.m4399.operate.support.network;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MethodTest {
    private static final String URL = "https://m.platform.example/openapiv2/oauth.html?a=1";

    @After
    public void clearServer() {
        System.clearProperty("m4399.operate.server");
    }

    private static String buildUrl() {
        return NetworkRequest.get().setUrl(URL).addQueryParam("b", "x y").buildUrl();
    }

    @Test
    public void serverSettingReplacesSchemeAndHostAndKeepsPathAndQuery() {
        System.setProperty("m4399.operate.server", "http://127.0.0.1:41234");

        assertEquals("http://127.0.0.1:41234/openapiv2/oauth.html?a=1&b=x+y", buildUrl());
    }

    @Test
    public void urlStaysAsWrittenWhenServerSettingIsUnset() {
        assertEquals("https://m.platform.example/openapiv2/oauth.html?a=1&b=x+y", buildUrl());
    }
}

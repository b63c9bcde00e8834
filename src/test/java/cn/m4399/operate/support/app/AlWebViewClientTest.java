/*
 * Checks URL interception in the SDK's web view. An AlWebView is loaded with an entry URL and two
 * recording interceptors, and an AlWebViewClient built on it is asked whether to override two
 * URLs. DISPLAY matches both interceptors, since it contains "ac=display" and "order=". Only the
 * first interceptor records it, the page stays on the entry URL, and the client reports the URL as
 * handled. A URL that matches neither interceptor is not overridden.
 */
package cn.m4399.operate.support.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import cn.m4399.operate.support.OperateSdk;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.AlWebViewClient;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlWebViewClientTest {
    private static final String ENTRY = "https://pay.example/card.html";
    private static final String DISPLAY = "https://pay.example/pay.html?ac=display&order=7";

    @Before
    public void initSdk() {
        OperateSdk.init(new OperateSdk.Options(RuntimeEnvironment.getApplication()));
    }

    /**
     * Builds an interceptor that matches any URL containing part, appends each URL it is given to
     * taken, and returns true to claim it.
     */
    private static UrlInterceptor recorder(final String part, final List<String> taken) {
        return new UrlInterceptor() {
            @Override
            public boolean matches(String url) {
                return url.contains(part);
            }

            @Override
            public boolean intercept(WebView view, String url) {
                taken.add(url);
                return true;
            }
        };
    }

    @Test
    public void firstMatchingInterceptorTakesTheUrlInsteadOfThePage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlWebView webView = new AlWebView(activity);
        List<String> display = new ArrayList<>();
        List<String> order = new ArrayList<>();
        // The interceptors are given in this order, so the display recorder comes before the order
        // recorder.
        webView.loadEntry(ENTRY, null, recorder("ac=display", display), recorder("order=", order));
        WebView page = webView.findViewById(ResourceUtils.getIdByName("m4399_native_webview"));
        AlWebViewClient client = new AlWebViewClient(activity, webView);

        // True means an interceptor took the URL, so the web view does not load it.
        assertTrue(client.shouldOverrideUrlLoading(page, DISPLAY));
        assertEquals(Collections.singletonList(DISPLAY), display);
        // order stays empty even though DISPLAY contains "order=", so matching stops at the first
        // interceptor that takes the URL.
        assertTrue(order.isEmpty());
        // The last loaded URL is still the entry, so the intercepted URL never reached the page.
        assertEquals(ENTRY, shadowOf(page).getLastLoadedUrl());

        // next.html contains neither "ac=display" nor "order=", so no interceptor claims it and
        // the client returns false.
        assertFalse(client.shouldOverrideUrlLoading(page, "https://pay.example/next.html"));
    }
}

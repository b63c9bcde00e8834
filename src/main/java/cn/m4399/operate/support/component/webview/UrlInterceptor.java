package cn.m4399.operate.support.component.webview;

import android.webkit.WebView;

/**
 * Takes over a URL the page navigates to. AlWebViewClient asks the interceptors in order, and the
 * first that matches decides.
 */
public interface UrlInterceptor {
    /**
     * Checked for every navigation, web links included, before the web view may load it.
     */
    boolean matches(String url);

    /**
     * @return true to keep the web view from loading the URL itself.
     */
    boolean intercept(WebView view, String url);
}

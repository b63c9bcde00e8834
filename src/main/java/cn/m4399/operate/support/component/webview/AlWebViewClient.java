package cn.m4399.operate.support.component.webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.support.Logger;

/**
 * Page client of an AlWebView: hands navigations to its URL interceptors and load errors to its
 * page listener.
 */
public class AlWebViewClient extends WebViewClient {
    private final Context context;
    private final AlWebView alWebView;

    public AlWebViewClient(Context context, AlWebView alWebView) {
        this.context = context;
        this.alWebView = alWebView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The first interceptor that matches decides.
        for (UrlInterceptor interceptor : alWebView.interceptors) {
            if (interceptor.matches(url)) {
                Logger.debugFormat("Intercepted url: %s", url);
                // The interceptor's answer is returned as is, so an interceptor that returns false
                // still lets the web view load the URL.
                return interceptor.intercept(view, url);
            }
        }

        // Web links are left to the web view itself, but only once no interceptor has matched
        // them.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return false;
        }
        // The web view loads web pages only; any other scheme goes to the app that handles it.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Logger.debugFormat("No app handles url: %s", url);
        }
        // Returns true even when no app handles the URL, so the web view never tries to load a
        // scheme it cannot show.
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // The listener is optional. Without one, only the base class sees the error.
        if (alWebView.listener != null) {
            alWebView.listener.onLoadError(failingUrl, description);
        }
    }
}

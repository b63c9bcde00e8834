/*
 * Page client installed by HtmlFragment.setPageLoadCallback. Like FragmentPageClient, it rebinds
 * the fragment's title bar buttons after each page, and it also reports each page start to a
 * callback.
 */
package cn.m4399.operate.support.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.AlWebViewClient;

class ResultPageClient extends AlWebViewClient {
    final ResultCallback callback;
    final HtmlFragment fragment;

    ResultPageClient(HtmlFragment fragment, Context context, AlWebView alWebView, ResultCallback callback) {
        super(context, alWebView);
        this.fragment = fragment;
        this.callback = callback;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Fires after the superclass handling on every page start, not just the first, and always
        // passes the OK result.
        callback.onResult(AlResult.OK);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // With no history, return closes the fragment; with history, return goes back and the
        // close button appears.
        if (!fragment.webView.canGoBack(url)) {
            fragment.bindCloseButton();
        } else {
            fragment.titleBar.setReturnListener(new ResultReloadClickListener(this))
                    .setCloseListener(new ResultCloseClickListener(this));
        }
        super.onPageFinished(view, url);
    }
}

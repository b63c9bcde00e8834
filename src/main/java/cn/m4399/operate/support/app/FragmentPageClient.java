/*
 * Default page client for HtmlFragment's web view; each time a page loads, it rebinds the title
 * bar buttons before the superclass handling runs.
 */
package cn.m4399.operate.support.app;

import android.content.Context;
import android.webkit.WebView;

import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.AlWebViewClient;

class FragmentPageClient extends AlWebViewClient {
    final HtmlFragment fragment;

    FragmentPageClient(HtmlFragment fragment, Context context, AlWebView alWebView) {
        super(context, alWebView);
        this.fragment = fragment;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // With no history, return closes the fragment. Otherwise return navigates back, and a
        // close button is shown that closes the fragment.
        if (!fragment.webView.canGoBack(url)) {
            fragment.bindCloseButton();
        } else {
            fragment.titleBar.setReturnListener(new FragmentReloadClickListener(this))
                    .setCloseListener(new FragmentCloseClickListener(this));
        }
        super.onPageFinished(view, url);
    }
}

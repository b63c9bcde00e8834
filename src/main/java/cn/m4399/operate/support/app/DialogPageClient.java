/*
 * Page client for an HtmlDialog's web view that rewires the title bar's buttons each time a page
 * finishes loading, depending on whether the page has history to go back to.
 */
package cn.m4399.operate.support.app;

import android.content.Context;
import android.webkit.WebView;

import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.AlWebViewClient;

class DialogPageClient extends AlWebViewClient {
    final HtmlDialog dialog;

    DialogPageClient(HtmlDialog dialog, Context context, AlWebView alWebView) {
        super(context, alWebView);
        this.dialog = dialog;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // With no history, the return button closes the dialog; otherwise return steps back in the
        // web view and the close button, now shown, closes it. Listeners are set before the
        // superclass handling runs.
        if (!dialog.webView.canGoBack(url)) {
            dialog.bindCloseButton();
        } else {
            HtmlDialog.getTitleBar(dialog).setReturnListener(new DialogReloadClickListener(this))
                    .setCloseListener(new DialogCloseClickListener(this));
        }
        super.onPageFinished(view, url);
    }
}

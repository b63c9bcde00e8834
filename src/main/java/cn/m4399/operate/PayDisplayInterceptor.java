/*
 * Catches the pay display page load, saves its URL as the inquiry URL, and starts the order
 * inquiry, whose result InquiryCallback reports before closing the dialog.
 */
package cn.m4399.operate;

import android.webkit.WebView;

import cn.m4399.operate.support.component.webview.UrlInterceptor;

// Intercepts the pay display page and inquires the order.
class PayDisplayInterceptor implements UrlInterceptor {
    final CardPayWebDialog dialog;

    PayDisplayInterceptor(CardPayWebDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean matches(String s) {
        return s.contains("ac=display");
    }

    @Override
    public boolean intercept(WebView webView, String url) {
        // The URL is stored first because queryOrder may read it back through getInquiryUrl.
        dialog.channel.getStatus().setInquiryUrl(url);
        dialog.channel.queryOrder(new InquiryCallback(this));
        return true;
    }
}

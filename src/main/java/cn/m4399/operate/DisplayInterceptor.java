/*
 * Catches page loads whose URL contains "ac=display" and, instead of loading them, asks the
 * recharge dialog to fetch the order result from the server; DisplayCallback then reports that
 * result and releases the web view.
 */
package cn.m4399.operate;

import android.webkit.WebView;

import cn.m4399.operate.support.component.webview.UrlInterceptor;

class DisplayInterceptor implements UrlInterceptor {
    final WebRechargeHandler.RetainWebDialog dialog;

    DisplayInterceptor(WebRechargeHandler.RetainWebDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean matches(String url) {
        return url.contains("ac=display");
    }

    @Override
    public boolean intercept(WebView view, String url) {
        // Ask the server for the order result before reporting it
        dialog.fetchOrderResult(new DisplayCallback(this));
        return true;
    }
}

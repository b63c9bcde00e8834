/*
 * Hosts the card pay page and ends the flow when the page reaches a known URL. Two inline
 * interceptors report failures directly, and PayDisplayInterceptor hands off to an order inquiry.
 * Each ending path reports through the callback, dismisses the dialog and releases the web view.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

/**
 * Web dialog that hosts the card payment page and reports the pay result.
 */
class CardPayWebDialog extends HtmlDialog {
    /**
     * The channel converts results into PayStatus and is reached by PayDisplayInterceptor and
     * InquiryCallback to run the inquiry.
     */
    final CardPayChannel channel;
    /**
     * Receives the one PayStatus result for this payment.
     */
    final ResultCallback callback;

    CardPayWebDialog(CardPayChannel channel, Activity activity, String url, int pageType,
                     AbsDialog.Params p, ResultCallback callback) {
        super(activity, url, pageType, p);

        this.channel = channel;
        this.callback = callback;
    }

    @Override
    protected UrlInterceptor[] createJsInterfaces() {
        return new UrlInterceptor[]{
                // Error page: reports the failure, using the "msg" query parameter when present.
                new UrlInterceptor() {
                    @Override
                    public boolean matches(String url) {
                        // Matches any URL that contains the text error anywhere, including its
                        // query.
                        return url.contains("error");
                    }

                    @Override
                    public boolean intercept(WebView webView, String url) {
                        // The msg query parameter carries the page's own error text. An empty or
                        // absent value falls back to the generic card failure string.
                        String msg = Uri.parse(url).getQueryParameter("msg");
                        if (TextUtils.isEmpty(msg)) {
                            msg = ResourceUtils.getString3(ResourceUtils.getStringId(
                                    "m4399_pay_impl_card_failed_details_card"));
                        }
                        callback.onResult(channel.toStatus(new AlResult<Void>(3,
                                false, msg)));
                        // After reporting, the dialog is closed and its web view released, so no
                        // later page load reaches the callback.
                        dismiss();
                        CardPayWebDialog.this.webView.release();
                        return true;
                    }
                },
                // Pay info page: reports a card failure.
                new UrlInterceptor() {
                    @Override
                    public boolean matches(String url) {
                        return url.contains("pay_info_display");
                    }

                    @Override
                    public boolean intercept(WebView webView, String url) {
                        // Failure code 3 is reported with the card failure string id rather than
                        // page text.
                        callback.onResult(channel.toStatus(new AlResult<Void>(3,
                                false, ResourceUtils.getStringId(
                                "m4399_pay_impl_card_failed_details_card"))));
                        dismiss();
                        CardPayWebDialog.this.webView.release();
                        return true;
                    }
                },
                new PayDisplayInterceptor(this)
        };
    }
}

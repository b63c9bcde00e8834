/*
 * Loads a payment page in an AlWebView and waits for it to redirect to a URL containing the app
 * scheme. The interceptor catches that URL, launches the external app through launchWechat, hides
 * the progress indicator, flags the order for a later inquiry and releases the view. A page load
 * error instead sends a failure result to the callback, reports an error event and releases the
 * view.
 */
package cn.m4399.operate;

import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.UrlInterceptor;
import cn.m4399.operate.support.component.webview.WebPageListener;

import java.util.HashMap;

import org.json.JSONObject;

class WechatWebPay extends AbstractWechatPay {
    /**
     * Sent as the Referer header when the entry page loads.
     */
    public static final String PAY_URL = "https://pay.vendor.example";

    @Override
    protected void startPay(
            final FragmentActivity activity,
            JSONObject json, final ResultCallback<PayStatus> callback
    ) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Referer", PAY_URL);

        final AlWebView webView = new AlWebView(activity);
        // optString gives an empty string when the response has no url.
        String redirectUrl = json.optString("url");
        webView.loadEntry(redirectUrl, headers, new WebPageListener() {
                    @Override
                    public void onLoadError(String url, String errorResponse) {
                        AlResult<Void> result = new AlResult<>(
                                3, false,
                                ResourceUtils.getStringId("m4399_pay_impl_wechat_error_miss_protocol")
                        );
                        callback.onResult(toStatus(result));

                        new ErrorReporter()
                                .setAction("pay.third.wechat.request_scheme")
                                .setUrl(url)
                                .setErrorResponse(errorResponse)
                                .setStatusCode(3)
                                .report();
                        // Released on both the error path and the intercept path once the view is
                        // no longer needed.
                        webView.release();
                    }
                },
                new UrlInterceptor() {
                    @Override
                    public boolean matches(String url) {
                        // A URL matches when it contains the scheme prefix anywhere, not only at
                        // its start.
                        return url.contains(SCHEME);
                    }

                    @Override
                    public boolean intercept(WebView webView1, String url) {
                        launchWechat(activity, url, callback);
                        dismissProgress();
                        // Set whether or not the launch succeeded, since launchWechat reports
                        // failure only through the callback.
                        mNeedInquiry = true;
                        webView.release();
                        return true;
                    }
                }
        );
    }
}

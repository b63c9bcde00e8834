/*
 * Runs a recharge inside a full-screen web dialog that loads the URL from the order data and turns
 * page events into a pay result for the caller's callback. The dialog watches two URL patterns:
 * one reports a failure at once, the other asks the server for the order result and parses it with
 * the rule chosen for the order's channel. Closing the dialog or pressing back first asks for
 * confirmation and, when confirmed, reports a cancellation. Each of these paths calls onPayResult
 * and then dismisses the dialog.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.recharge.inquire.InquiryRule;
import cn.m4399.operate.recharge.inquire.InquiryRuleFactory;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.webview.UrlInterceptor;
import cn.m4399.operate.support.network.NetworkRequest;

import org.json.JSONObject;

/**
 * Recharges through a web page shown in a full screen dialog.
 */
class WebRechargeHandler extends PayChannel2 {

    @Override
    protected void startPay(FragmentActivity activity, JSONObject data, ResultCallback<PayStatus> callback) {
        // The order's short recharge name becomes the dialog title.
        final String name = getOrder().getRecharge().shortName;
        RetainWebDialog dialog = new RetainWebDialog(activity, name, data.optString("url")) {
            @Override
            void onPayResult(AlResult<Void> result) {
                // The dialog's result passes through toStatus before it reaches the channel's
                // callback.
                callback.onResult(toStatus(result));
            }
        };
        dialog.show();
    }

    abstract class RetainWebDialog extends HtmlFullScreenDialog {
        public RetainWebDialog(@NonNull Activity activity, String title, String url) {
            super(activity, url, new AbsDialog.Params().setTitle2(title));
        }

        /**
         * Requests the inquiry URL from getStatus asynchronously; on success the response data is
         * parsed by the channel's inquiry rule, on failure the failed result is rewrapped, and in
         * both cases the dialog is dismissed after the callback has run.
         */
        void fetchOrderResult(final ResultCallback<Void> callback) {
            NetworkRequest.get().setUrl(getStatus().getInquiryUrl())
                    .executeAsync(ExchangeResponse.class, new ResultCallback<ExchangeResponse>() {
                        @Override
                        public void onResult(AlResult<ExchangeResponse> result) {
                            if (result.success()) {
                                JSONObject data = result.data().getData();
                                InquiryRule rule = InquiryRuleFactory.createRule(getOrder().getChannelId());
                                callback.onResult(rule.parseResult(data));
                            } else {
                                callback.onResult(new AlResult<>(result));
                            }

                            dismiss();
                        }
                    });
        }

        abstract void onPayResult(AlResult<Void> result);

        @Override
        protected void close() {
            confirmExit();
        }

        @Override
        public void onBackPressed() {
            confirmExit();
        }

        private void confirmExit() {
            // Confirm sits on the negative button and Cancel on the positive one, so the negative
            // button is the one that ends the payment with the cancellation message, while Cancel
            // only closes this prompt.
            new ConfirmDialog(getOwnerActivity(), new AbsDialog.Params()
                    .setTitleRes(ResourceUtils.getStringId("m4399_pay_impl_web_retain_title"))
                    .setNegativeButton(ResourceUtils.getStringId("m4399_action_confirm"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            onPayResult(new AlResult<Void>(1, false,
                                    ResourceUtils.getStringId("m4399_pay_status_cancelled_details")));
                            dismiss();
                        }
                    }).setPositiveButton(ResourceUtils.getStringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setCancelable2(true), ResourceUtils.getStringId("m4399_pay_impl_web_retain_message")
            ).show();
        }

        @Override
        protected UrlInterceptor[] createJsInterfaces() {
            // The status is recorded as soon as the page's interceptors are built.
            recordStatus(2);
            return new UrlInterceptor[]{
                    new UrlInterceptor() {
                        @Override
                        public boolean matches(String url) {
                            // A URL containing "pay_info_display" is treated as a failed payment:
                            // the failure is reported, the web view released and the dialog
                            // dismissed, and returning true keeps the page from loading that URL.
                            return url.contains("pay_info_display");
                        }

                        @Override
                        public boolean intercept(WebView view, String url) {
                            AlResult<Void> result = new AlResult<>(3, false,
                                    ResourceUtils.getStringId("m4399_pay_impl_web_pay_failed"));
                            onPayResult(result);
                            webView.release();
                            dismiss();

                            return true;
                        }
                    }, new DisplayInterceptor(this)};
        }
    }

}

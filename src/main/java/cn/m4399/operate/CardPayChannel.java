/*
 * Checks prepaid card input, opens the card pay page in an invisible full-screen web dialog, and
 * inquires the order result over the network. The dialog's interceptors drive the flow: when the
 * display page loads, its URL is saved in the channel status and queryOrder is called, which
 * parses the reply with a rule chosen by channel id. For that reason onResume does no inquiry of
 * its own.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import cn.m4399.operate.recharge.inquire.InquiryRuleFactory;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Pay channel for prepaid cards: checks the card input and runs the payment in a hidden web dialog.
 *
 * @see PayChannel2
 */
class CardPayChannel extends PayChannel2 {
    /**
     * Rows of {channel id, serial length, password length}.
     */
    private static final int[][] cardRules = {
            {160, 16, 16}, {161, 17, 18},
            {162, 15, 19}, {163, 19, 18},
            {222, 16, 16}
    };

    /**
     * Fetches the order state asynchronously and always answers through the callback, with either
     * the parsed inquiry result or the failed network result.
     */
    void queryOrder(final ResultCallback<Void> callback) {
        // When StatusCodes.isRetryable accepts the channel id, the URL saved by
        // PayDisplayInterceptor is reused. Otherwise a display URL is built from the pay id.
        String type = StatusCodes.isRetryable(getOrder().getChannelId()) ?
                getStatus().getInquiryUrl() :
                String.format(Locale.US, "%s?ac=display&porder=%s",
                        "https://pay.operator.example/sdk_pay_notify.php",
                        getOrder().getPayIdValue());

        NetworkRequest.get().setUrl(type).executeAsync(ExchangeResponse.class,
                new ResultCallback<ExchangeResponse>() {
                    @Override
                    public void onResult(AlResult<ExchangeResponse> result) {
                        if (result.success()) {
                            JSONObject data = result.data().getData();
                            // Each channel id gets its own parse rule, so the same JSON shape can
                            // map to different result codes.
                            AlResult rst = InquiryRuleFactory.createRule(getOrder().getChannelId())
                                    .parseResult(data);
                            // The code is recorded before the callback runs, so the status already
                            // holds it when the caller reacts.
                            recordStatus(rst.code());
                            callback.onResult(rst);
                        } else {
                            // Wraps the failed network result as AlResult<Void> so the callback
                            // type stays the same on failure.
                            callback.onResult(new AlResult<Void>(result));
                        }
                    }
                });
    }

    /**
     * Checks the card serial and password lengths for the known card channels.
     */
    @Override
    public AlResult<Void> checkOrder(OrderModel order) {
        // Both values come from the order extras. A missing key fails with code 3 before any
        // length check.
        String kastr = order.extras.get("kastr");
        String kapwd = order.extras.get("kapwd");
        if (null == kastr || null == kapwd) {
            return new AlResult<>(3, false,
                    ResourceUtils.getStringId("m4399_pay_impl_card_empty_input"));
        }

        // Channels absent from cardRules skip the length checks and pass with any non-null serial
        // and password.
        for (int[] rule : cardRules) {
            if (rule[0] == Integer.parseInt(order.getChannelId())) {
                int brdl = rule[1];
                int krdl = rule[2];
                PayChannel ch = order.getRecharge();
                // The serial is checked before the password, so only the first mismatch is
                // reported. For example, channel 161 with a 16-character serial fails here because
                // its rule needs 17. Both messages receive the short name and the two expected
                // lengths.
                if (brdl != kastr.length()) {
                    String msg = ResourceUtils
                            .getFormattedString(ResourceUtils.getStringId(
                                    "m4399_pay_impl_card_error_serial"), ch.shortName, brdl, krdl);
                    return new AlResult<>(3, false, msg);
                }

                if (krdl != kapwd.length()) {
                    String msg = ResourceUtils
                            .getFormattedString(ResourceUtils.getStringId(
                                    "m4399_pay_impl_card_error_cipher"), ch.shortName, brdl, krdl);
                    return new AlResult<>(3, false, msg);
                }
            }
        }

        // Reached when both values are present and every matching rule's lengths agree.
        return AlResult.OK;
    }

    /**
     * Shows the pay page in a transparent full-screen web dialog.
     *
     * @param fa      The foreground activity to show the dialog on.
     * @param payInfo The pay parameters, holding the page url.
     * @param callback   Pay result callback.
     */
    @Override
    protected void startPay(FragmentActivity fa, JSONObject payInfo,
                            ResultCallback<PayStatus> callback) {
        AbsDialog.Params params = new AbsDialog.Params()
                .setThemeRes(ResourceUtils.getStyleId("m4399.Operate.Theme.Dialog.Fullscreen"))
                .setLayoutRes(ResourceUtils.getLayoutId("m4399_ope_support_fragment_html"));

        // The page URL comes from the url key of payInfo. The callback is handed to the dialog,
        // which reports the final PayStatus.
        CardPayWebDialog dialog =
                new CardPayWebDialog(this, fa, payInfo.optString("url"), 2, params, callback);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Zero alpha keeps the window fully transparent while the page loads and its interceptors
        // act.
        lp.alpha = 0f;
        dialog.getWindow().setAttributes(lp);
        dialog.show();
    }

    /**
     * No inquiry happens on resume; the dialog's PayDisplayInterceptor starts it instead.
     */
    @Override
    public void onResume(Activity activity, ResultCallback<PayStatus> callback) {
        // The order is inquired from the web dialog instead.
        Logger.debug("YiKaTong already inquiry order...");
    }
}

/*
 * Before any request, checkParam rejects the order when the balance held by RechargeManager is
 * below the payable amount. requestOrder posts the order parameters and reports transport failures
 * through ErrorReporter. It passes successful responses to handleExchangeResult, which branches on
 * the stat field. On success the response must carry an ordernum. On request_unusual a captcha is
 * shown and the same order is sent again unless status 1 comes back. Any other stat fails with the
 * server's message. startPay then records the pay id, stores the order in history, turns the
 * response into a pay status and refreshes the balance.
 */
package cn.m4399.operate;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.inquire.InquiryRuleFactory;
import cn.m4399.operate.recharge.order.post.OrderCaptcha;
import cn.m4399.operate.recharge.order.post.OrderSubmitter;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.Map;

import org.json.JSONObject;

/**
 * Pays an order through the exchange action.
 */
class ExchangeOrderTask extends PayChannel2 {
    /**
     * This is the response field holding the server's order number. astOrderResult requires it,
     * and startPay copies it into the pay id.
     */
    private static final String KEY_ORDER_NUM = "ordernum";

    @Override
    protected AlResult<Void> checkParam(String channelId) {
        // For example, a balance of 5 against a payable of 6 returns code 3 with the
        // not-affordable string id, while equal amounts pass.
        double balance = RechargeManager.getInstance().getBalance();

        if (balance < getOrder().getPayable()) {
            return new AlResult<>(3, false,
                    ResourceUtils.getStringId("m4399_pay_impl_youbi_not_affordable"));
        }

        return AlResult.OK;
    }

    @Override
    protected boolean astOrderResult(JSONObject respJson) {
        // This is true only when the checker's notEmpty rule accepts the ordernum member.
        return new JsonChecker().notEmpty(KEY_ORDER_NUM).check(respJson);
    }

    @Override
    protected void requestOrder(final FragmentActivity activity, final OrderModel order,
            final ResultCallback<ExchangeResponse> callback) {
        final Map<String, String> params = OrderSubmitter.buildParams(order);
        // Because it is set after buildParams, it replaces any ac value already in the map.
        params.put("ac", "exchange");
        // Reject the order if its coupon money is abnormal.
        if (!order.isPayable(payType, orderId)) {
            callback.onResult(new AlResult<>(3, false,
                    ResourceUtils.getStringId("m4399_pay_status_failed_coupon_money_abnormal")));
            return;
        }

        final NetworkRequest request =
                NetworkRequest.post().setUrl("https://billing.vendor.example/sdk_pay_notify.php")
                        .addBodyParams(params);
        request.executeAsync(ExchangeResponse.class, new ResultCallback<ExchangeResponse>() {
            @Override
            public void onResult(AlResult<ExchangeResponse> result) {
                // Success here means status 200 with a JSON body, per ExchangeResponse.isSuccess;
                // the stat field still decides the business outcome.
                if (result.success()) {
                    handleExchangeResult(activity, order, result, callback);
                } else {
                    new ErrorReporter().setAction("pay.order").setParams(params)
                            .setErrorResponse(String.valueOf(result))
                            .setStatusCode(result.code()).report();

                    callback.onResult(result);
                }

                // This runs after either branch has called back.
                dismissProgress();
            }
        });
    }

    private void handleExchangeResult(final FragmentActivity activity, final OrderModel order,
            final AlResult<ExchangeResponse> result, final ResultCallback<ExchangeResponse> callback) {
        final JSONObject respJson = result.data().getData();
        // A missing stat becomes error, which lands in the default branch.
        final String stat = respJson.optString("stat", "error");
        // msg and error_msg are joined. If both are empty, the generic parse-error text below is
        // used instead.
        final String errMsg =
                respJson.optString("msg", "") + respJson.optString("error_msg", "");

        String description = TextUtils.isEmpty(errMsg)
                ? ResourceUtils.getString3(
                ResourceUtils.getStringId("m4399_network_error_parse"))
                : errMsg;

        switch (stat) {
            // Exchange successfully.
            case "success":
                // Check the necessary fields of the order, such as ordernum...
                if (astOrderResult(respJson)) {
                    callback.onResult(result);
                } else {
                    callback.onResult(new AlResult<ExchangeResponse>(3, false,
                            ResourceUtils.getString3(ResourceUtils.getStringId(
                                    "m4399_pay_status_failed_details_e_data"))));
                }
                break;
            // The server asks for a captcha before the order is accepted.
            case "request_unusual":
                new OrderCaptcha(activity) {
                    @Override
                    protected void onCaptchaResult(int status) {
                        if (status == 1) {
                            callback.onResult(new AlResult<ExchangeResponse>(1, false,
                                    ResourceUtils.getStringId(
                                            "m4399_pay_captcha_msg_evaded")));
                        } else {
                            // Any status other than 1 reruns the whole request with the same order
                            // and callback, so the next response can ask for a captcha again.
                            requestOrder(activity, order, callback);
                        }
                    }
                }.show();
                break;
            // mark_repeat has no branch of its own and falls through to the default failure.
            case "mark_repeat":
            // Error occurred
            default:
                // The failure keeps the response data, so the callback can still read the raw
                // JSON.
                callback.onResult(new AlResult<ExchangeResponse>(3, false,
                        description, result.data()));
                break;
        }
    }

    @Override
    protected void startPay(FragmentActivity activity, JSONObject respJson,
            ResultCallback<PayStatus> callback) {
        // The pay id must be set before the order is stored in history.
        getOrder().setPayId(respJson.optString(KEY_ORDER_NUM));
        getHistory().add(getOrder());
        // The response is parsed with rule "0" from InquiryRuleFactory into the status passed on.
        callback.onResult(
                toStatus(InquiryRuleFactory.createRule("0").parseResult(respJson)));

        // Refresh current balance to the latest
        RechargeManager.getInstance().refreshBalance();
    }
}

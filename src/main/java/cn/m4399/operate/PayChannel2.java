/*
 * Runs one payment attempt for a payment channel, using a subclass chosen by the channel type
 * string and created by reflection. pay validates the order and shows a loading dialog. It then
 * resolves the order mark, through the coupon service when the order has a coupon, and submits the
 * order. It checks the returned data, adds the order to history and hands off to the subclass's
 * startPay. Each outcome of that chain reaches notifyResult. notifyResult updates the shared
 * PayStatus, calls back, remembers the channel on success and hides the dialog. The status, the
 * pay parameters and the order history all come from the RechargeManager singleton. onResume lets
 * a channel that sets mNeedInquiry poll for the result once, more than a second after launch.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.recharge.PayChannelStore;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.inquire.InquiryPoller;
import cn.m4399.operate.recharge.inquire.InquiryRuleFactory;
import cn.m4399.operate.recharge.order.history.OrderHistoryStore;
import cn.m4399.operate.recharge.order.post.OrderSubmitter;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.ClassInstances;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.ProgressDialog;

import org.json.JSONObject;

/**
 * Payment channel for all kind of payments. Each instance represent a kind of payment. And do real payment.
 */
public abstract class PayChannel2 {
    /**
     * Code given to failures created in requestOrder; only a server failure code of 41 is passed
     * through unchanged.
     */
    private static final int FAILED_CODE = 3;

    /**
     * Several keys share one class: 126 and 136 both map to WebRechargeHandler, and 160 to 163
     * plus 222 map to CardPayChannel.
     */
    private static final ChainedMap<String, Class<? extends PayChannel2>> CHANNELS =
            new ChainedMap<String, Class<? extends PayChannel2>>()
                    .chain("0", ExchangeOrderTask.class)

                    .chain("39", PayChannel39.class)

                    .chain("54", WechatWebPay.class)

                    .chain("55", WechatMpRechargeHandler.class)

                    .chain("77", PayChannel77.class)

                    .chain("126", WebRechargeHandler.class)

                    .chain("136", WebRechargeHandler.class)

                    .chain("222", CardPayChannel.class)

                    .chain("160", CardPayChannel.class)

                    .chain("161", CardPayChannel.class)

                    .chain("162", CardPayChannel.class)

                    .chain("163", CardPayChannel.class);

    /**
     * Every call builds a new instance, so the fields below belong to one payment attempt.
     */
    public static PayChannel2 forType(String type) {
        return ClassInstances.newInstance(CHANNELS.get(type));
    }

    private ProgressDialog mLoadingDialog;
    protected long mLaunchTime;
    protected volatile boolean mNeedInquiry;
    /**
     * Once set, it stops onResume from starting a second poll on this instance.
     */
    private boolean mHasInquiry;

    /**
     * payType and orderId are captured when pay starts and are checked with order.isPayable after
     * submission, to confirm the order still matches.
     */
    protected int payType;

    protected String orderId;

    protected abstract void startPay(FragmentActivity activity, JSONObject data, ResultCallback<PayStatus> callback);

    /**
     * When validation fails, only a toast is shown: no dialog appears and the callback is never
     * called.
     */
    public final void pay(final FragmentActivity activity, final OrderModel order, final ResultCallback<PayStatus> callback) {
        AlResult<Void> ret = validate(order);
        if (!ret.success()) {
            ActivityUtils.showToast(ret.message());
            return;
        }

        // The dialog is shown before the async chain starts, and notifyResult dismisses it on
        // every path that reaches it.
        mLoadingDialog = ProgressDialog.createAndShow(activity, ResourceUtils.getStringId("m4399_ope_loading"));
        payType = order.getPayable();
        orderId = order.getCouponId();

        inquireOrder(new ResultCallback<String>() {
            @Override
            public void onResult(AlResult<String> r) {
                if (r.success()) {
                    // The resolved mark is stored on the order before submission, so the submitted
                    // order carries it.
                    order.setMark(r.data());

                    requestOrder(activity, order, new ResultCallback<ExchangeResponse>() {
                        @Override
                        public void onResult(AlResult<ExchangeResponse> r) {
                            if (r.success()) {
                                final JSONObject data = r.data().getData();
                                // The pay id is set before it is added, so the stored history entry
                                // carries the server order id.
                                order.setPayId(data.optString("order"));
                                getHistory().add(order);

                                startPay(activity, data, new ResultCallback<PayStatus>() {
                                    @Override
                                    public void onResult(AlResult<PayStatus> r) {
                                        notifyResult(r, callback);
                                        // History is saved after the caller is notified, and the
                                        // order's own status decides which history update applies.
                                        saveHistory(order);
                                    }
                                });
                            } else {
                                notifyResult(r, callback);
                            }
                        }
                    });
                } else {
                    notifyResult(r, callback);
                }
            }
        });
    }

    /**
     * Reads the manager's pay parameters rather than the order passed to pay. Without a coupon,
     * the callback runs at once with the origin mark.
     */
    private void inquireOrder(final ResultCallback<String> callback) {
        OrderModel order = getOrder();
        if (order.hasCoupon()) {
            CouponService service = order.getCoupon();
            service.requestMark(order.origin.mark(), order.getAssign(), callback);
        } else {
            callback.onResult(new AlResult<String>(AlResult.OK, order.origin.mark()));
        }
    }

    protected void requestOrder(final FragmentActivity activity, final OrderModel order,
                                final ResultCallback<ExchangeResponse> callback) {
        OrderSubmitter submitter = new OrderSubmitter();

        submitter.pay(activity, order, new ResultCallback<ExchangeResponse>() {
            @Override
            public void onResult(AlResult<ExchangeResponse> r) {
                if (r.success()) {
                    // If the order no longer matches the captured payType and orderId, the result
                    // fails with the coupon-amount message, even though submission succeeded.
                    if (order.isPayable(payType, orderId)) {
                        JSONObject data = r.data().getData();
                        if (astOrderResult(data)) {
                            callback.onResult(r);
                        } else {
                            callback.onResult(new AlResult<ExchangeResponse>(
                                    FAILED_CODE, false,
                                    ResourceUtils.getStringId("m4399_pay_status_failed_details_e_data"))
                            );
                        }
                    } else {
                        callback.onResult(new AlResult<ExchangeResponse>(
                                FAILED_CODE, false,
                                ResourceUtils.getStringId("m4399_pay_status_failed_coupon_money_abnormal"))
                        );
                    }
                } else {
                    // For example, a server code of 41 stays 41, while 500 becomes FAILED_CODE
                    // (3).
                    int code = (r.code() == 41) ? 41 : FAILED_CODE;
                    callback.onResult(new AlResult<ExchangeResponse>(code, false, r.message()));
                }
            }
        });
    }

    private void notifyResult(AlResult<?> r, ResultCallback<PayStatus> callback) {
        // The shared status is updated before the callback, so a callback that reads getStatus
        // sees the new code and details.
        getStatus().withCode(r.code()).withDetails(r.message());

        callback.onResult(toStatus(r));

        // The latest channel is remembered only for a successful result.
        if (r.success() && getOrder() != null) {
            PayChannelStore.saveLatestChannel(getOrder().getChannelId());
        }
        dismissProgress();
    }

    public void onResume(Activity activity, ResultCallback<PayStatus> callback) {
        // The check compares exact class names, so subclasses of PayChannel39 do not match. A
        // PayChannel39 shows progress on any resume after a launch time has been recorded.
        if (this.getClass().getName().equals(PayChannel39.class.getName()) && mLaunchTime > 0) {
            showProgress(activity);
        }

        long duration = System.currentTimeMillis() - mLaunchTime;
        Logger.debugFormat("======> Resume fragment : after %s(ms), need inquiry? %s, had start inquiry? %s",
                duration, mNeedInquiry, mHasInquiry);

        // For example, a resume 800 ms after launch does not poll, and one 1500 ms after launch
        // with mNeedInquiry true polls once. When mLaunchTime is 0, duration is the current epoch
        // time, which is always above 1000.
        if (mNeedInquiry && !mHasInquiry && duration > 1000) {
            showProgress(activity);

            mHasInquiry = true;
            new InquiryPoller(3, getStatus().getInquiryUrl(),
                    InquiryRuleFactory.createRule(getOrder().getChannelId()),
                    new ResultCallback<Void>() {
                        @Override
                        public void onResult(AlResult<Void> r) {
                            // The poller's result is turned into a PayStatus result and goes
                            // through the same notifyResult path as pay.
                            notifyResult(toStatus(r), callback);
                            saveHistory(getOrder());
                        }
                    }).poll();
        }
    }

    /**
     * Checks run in order: network (code 184), then checkOrder, then checkParam. The first failure
     * is returned.
     */
    private AlResult<Void> validate(OrderModel order) {
        if (!PackageUtils.isNetworkAvailable()) {
            return new AlResult<Void>(184, false,
                    ResourceUtils.getStringId("m4399_network_error_no_connection"));
        }

        AlResult<Void> ret = checkOrder(order);
        if (!ret.success()) {
            return ret;
        }

        ret = checkParam(order.getChannelId());
        if (!ret.success()) {
            return ret;
        }

        return AlResult.OK;
    }

    /**
     * Hook for subclasses; by default it accepts every order.
     */
    protected AlResult<Void> checkOrder(OrderModel order) {
        return AlResult.OK;
    }

    protected AlResult<Void> checkParam(String channelId) {
        return AlResult.OK;
    }

    /**
     * Check the marked order is valid or not.
     * <p/>
     * Subclass need check required fields.
     *
     * @param data the data section of order back from remote, contains "order" and "url".
     * @return {@code true} if all required fields are ok.
     */
    protected boolean astOrderResult(JSONObject data) {
        // Both the "order" and "url" fields must be non-empty for the submitted order to count as
        // valid.
        return new JsonChecker()
                .notEmpty("order")
                .notEmpty("url")
                .check(data);
    }

    protected final void showProgress(Activity activity) {
        // An existing dialog is shown again rather than replaced, so there is never more than one
        // per instance.
        if (mLoadingDialog == null) {
            mLoadingDialog = ProgressDialog.createAndShow(activity, ResourceUtils.getStringId("m4399_ope_loading"));
        } else if (!mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
    }

    final public void dismissProgress() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
            // Cleared only when the dialog was showing, so a hidden dialog stays referenced and is
            // reused by showProgress.
            mLoadingDialog = null;
        }
    }

    final void saveHistory(OrderModel order) {
        if (order == null) {
            return;
        }

        OrderHistoryStore history = getHistory();
        // Statuses 0 and 2 mark the state and also go to the channel history when it exists.
        // Status 1 only changes the mark by pay id. Statuses 3 and 5 only mark the state. Any
        // other status leaves history untouched.
        switch (order.getStatus()) {
            case 0:
            case 2:
                history.markState(order);
                if (getRecharge().getChannelHistory() != null) {
                    getRecharge().getChannelHistory().add(order);
                }
                break;
            case 1:
                history.changeMark(order.getPayIdValue());
                break;
            case 3:
            case 5:
                history.markState(order);
                break;
        }
    }

    /**
     * Sets the shared status code, then saves history for the manager's current order.
     */
    protected final void recordStatus(int code) {
        getStatus().withCode(code);
        saveHistory(getOrder());
    }

    /**
     * data must be non-null, because its extras are read directly and sent as their string form.
     */
    protected final void reportError(Exception e, Intent data, String usage) {
        Bundle extras = data.getExtras();
        new ErrorReporter()
                .setAction(usage)
                .setParams(String.valueOf(extras))
                .setErrorResponse(e.toString())
                .report();
        e.printStackTrace();
    }

    protected final AlResult<PayStatus> toStatus(AlResult<?> r) {
        // Keeps the original result's outcome and wraps its code and message in a new PayStatus.
        return new AlResult<PayStatus>(r, new PayStatus(r.code()).withDetails(r.message()));
    }

    protected final RechargeManager getRecharge() {
        return RechargeManager.getInstance();
    }

    protected final PayStatus getStatus() {
        return getRecharge().getStatus();
    }

    protected final OrderModel getOrder() {
        return getRecharge().getPayParams();
    }

    protected final OrderHistoryStore getHistory() {
        return getRecharge().getOrderHistory();
    }
}

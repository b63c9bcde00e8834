/*
 * Runs the recharge flow as a process-wide singleton. recharge sets the recharging flag and shows
 * a loading dialog; prepareRecharge then fetches the pay config if needed, and startRecharge
 * validates the order and sends the pay request. OrderCallback and the callbacks after it end in
 * openRechargePage or onRechargeResult. openRechargePage picks a channel and coupon and starts
 * RechargeActivity, which later ends through finishRecharge or cancelRecharge. The recharging
 * flag, payParams, status and rechargeListener are shared state for the whole flow, and
 * rechargeListener is cleared right after it is notified.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Order;
import cn.m4399.operate.OrderModel;
import cn.m4399.operate.PayChannel;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.SingleGame;
import cn.m4399.operate.StatusCodes;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.recharge.channel.ChannelFragment;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.coupon.CouponProvider;
import cn.m4399.operate.recharge.order.history.OrderDeliveryQueue;
import cn.m4399.operate.recharge.order.history.OrderHistoryStore;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.OperateSdk;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.Predicate;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Coordinates the recharge flow and its state.
 */
public class RechargeManager {
    /**
     * Code of the in-progress status set when the channel page opens.
     */
    public static final int STATUS_PROCESSING = -1;

    private static final RechargeManager INSTANCE = new RechargeManager();

    /**
     * Holds the pay config, order history, coupon provider and balance provider used across the
     * flow.
     */
    final PayConfigManager rechargeSession;
    final RechargeWhitelist whitelist;
    /**
     * Status that finishRecharge reports; getStatus substitutes a code 9 status while it is null.
     */
    private PayStatus status;
    private OperateCenter.OnRechargeFinishedListener rechargeListener;
    /**
     * Order state for the current recharge, built from the Order in startRecharge and cleared on
     * cancel; isStateBroken treats null as broken.
     */
    private OrderModel payParams;

    /**
     * True from recharge or startRecharge until a result has been reported or the pay has been cancelled.
     * While it is true, a second recharge call is rejected with code 5.
     */
    private boolean recharging;

    private RechargeManager() {
        rechargeSession = new PayConfigManager();
        whitelist = new RechargeWhitelist();
    }

    public static RechargeManager getInstance() {
        return INSTANCE;
    }

    private void startRecharge(final Activity activity, final ProgressDialog running, final Order order,
                               final OperateCenter.OnRechargeFinishedListener listener) {
        // State is set before validation so that RechargeChecker's failure reports, which go
        // through onRechargeResult, find recharging true and reach this listener.
        payParams = OrderModel.create(order);
        rechargeListener = listener;
        recharging = true;
        PayChannelStore.logChannelState(rechargeSession.payConfig);

        RechargeChecker checker = new RechargeChecker();
        if (checker.canRecharge(order, getPayInfo(), activity)) {
            // Currency comes from the pay config, which prepareRecharge has loaded before this
            // point.
            payParams.setCurrency(getPayInfo().currency);
            new PayRequester().requestPay(order, new OrderCallback(this, order, activity, running, listener));
        } else {
            // On a failed check the checker has already reported the result, so only the dialog
            // remains to close.
            running.dismiss();
        }
    }

    void openRechargePage(Activity activity) {
        String cid;
        // With no usable channel, the recharge ends with code 5 and no page is opened.
        if ((cid = pickChannel()) == null) {
            status = new PayStatus(5)
                    .withDetailsRes(ResourceUtils.getStringId("m4399_pay_error_no_available_channel"));
            finishRecharge();
        } else {
            payParams.setChannelId(cid);
            // The coupon is chosen after the channel id is stored, because the comparator in
            // getBestCouponCode reads the channel from payParams.
            payParams.setCouponId(getBestCouponCode(cid));
            status = new PayStatus(STATUS_PROCESSING)
                    .withDetailsRes(ResourceUtils.getStringId("m4399_pay_status_processing_details"))
                    .withTipRes(ResourceUtils.getStringId("m4399_pay_status_processing_tips"));
            AbsActivity.builder(activity, RechargeActivity.class)
                    .withFragment(ChannelFragment.class)
                    .start();
        }
    }

    private String pickChannel() {
        // Prefer the channel given by the channel store, if it can be used.
        List<PayChannel> channels;
        String cid;
        // The channel list must not be empty: the first channel's id is passed to
        // PayChannelStore.getLatestChannel, and get(0) throws on an empty list.
        if (StatusCodes.isKnownCode(cid = PayChannelStore.getLatestChannel(
                (channels = getPayInfo().getChannels()).get(0).id))
                && payParams.canUseCoupon(cid)) {
            return cid;
        }

        // Otherwise the first channel that can be used.
        for (PayChannel c : channels) {
            // Channels are tried in config order, and canUseCoupon decides whether each channel id
            // is usable.
            if (payParams.canUseCoupon(c.id)) return c.id;
        }

        return null;
    }

    public void clearDeliveryListener() {
        rechargeSession.refresh();
    }

    public void setDeliveringGoodsListener(@NonNull SingleGame.OnDeliveringGoodsListener listener) {
        rechargeSession.setDeliveringListener(listener);
    }

    /**
     * Call recharge for local device.
     *
     * @param activity Android activity
     * @param o        Local recharge order
     * @param listener Recharge result listener
     */
    public void recharge(final Activity activity, final Order o, OperateCenter.OnRechargeFinishedListener listener) {
        Logger.debugFormat("*****************: %s, %s", recharging, o);
        // A null listener is rejected before the repeat check, since the repeat-call error is
        // delivered through the listener.
        if (listener == null) {
            Logger.forceError("Acme SDK: recharge callback CANNOT be null!");
            return;
        }

        // A second call while one is running is refused with code 5 and leaves the running
        // recharge untouched.
        if (recharging) {
            listener.onRechargeFinished(
                    false,
                    5,
                    ResourceUtils.getString3(ResourceUtils.getStringId("m4399_pay_error_repeat_call"))
            );
            return;
        }

        final ProgressDialog loading = ProgressDialog.createAndShow(activity, ResourceUtils.getStringId("m4399_ope_loading"));

        // The flag is set only once the dialog is shown, so the early returns above leave it
        // unchanged.
        recharging = true;
        prepareRecharge(activity, loading, o, listener);
    }

    /**
     * Call recharge for cloud device.
     *
     * @param activity Android activity
     * @param args     Cloud recharge params
     * @param listener Recharge result listener
     */
    public void rechargeByCloud(Activity activity, Map<String, String> args, OperateCenter.OnRechargeFinishedListener listener) {
        Logger.debugFormat("*******-------####: on going? %s, cloud pay args: %s", recharging, args);
        if (recharging) {
            listener.onRechargeFinished(
                    false,
                    5,
                    ResourceUtils.getString3(ResourceUtils.getStringId("m4399_pay_error_repeat_call"))
            );
            return;
        }

        if (listener == null) {
            Logger.forceError("Acme SDK: recharge callback CANNOT be null!");
            return;
        }

        // CloudPayHandler takes over the cloud flow with the listener; this method does not touch
        // the recharging flag.
        new CloudPayHandler(listener).handleCloudPay(activity, args);
    }

    public boolean isRechargeAllowed() {
        // True only when the switch is on in the pay config and the last whitelist response marked
        // the user as white.
        return getPayInfo().bzTestSwitched && whitelist.isWhitelisted();
    }

    /**
     * Pre recharge: fetch pay config if needed, then start the recharge.
     */
    void prepareRecharge(final Activity activity, final ProgressDialog running, final Order order,
                         final OperateCenter.OnRechargeFinishedListener listener) {
        Logger.debugFormat("----------: prepareRecharge: %s", order);
        // A config that is already loaded skips the network fetch; otherwise startRecharge waits
        // for the fetch.
        if (rechargeSession.hasValidConfig()) {
            startRecharge(activity, running, order, listener);
        } else {
            rechargeSession.fetchConfig(new ResultCallback<PayConfig>() {
                @Override
                public void onResult(AlResult<PayConfig> result) {
                    if (result.success()) {
                        startRecharge(activity, running, order, listener);
                    } else {
                        running.dismiss();
                        // startRecharge has not stored the listener yet, so the failure goes
                        // straight to the caller's listener and the flag is cleared here.
                        recharging = false;
                        listener.onRechargeFinished(false, 5,
                                result.message());
                    }
                }
            });
        }
    }

    public String getBestCouponCode(final String channel) {
        // When recharging is allowed by the switch and the whitelist, the empty string is returned
        // without looking at coupons.
        if (isRechargeAllowed()) {
            return "";
        } else {
            // Keeps only the coupons that payParams accepts for the given channel.
            List<Coupon> usableCoupons = getCouponProvider().filterCoupons(new Predicate<Coupon>() {
                @Override
                public boolean test(Coupon o) {
                    return payParams.canApplyCoupon(channel, o);
                }
            });

            // Puts the best coupon first: applicable before not, then larger quota, then higher
            // quota-to-minRecharge ratio, then earlier expireAt.
            Collections.sort(usableCoupons, new Comparator<Coupon>() {
                @Override
                public int compare(Coupon c1, Coupon c2) {
                    OrderModel order = getPayParams();
                    boolean first = order.canApplyCoupon(order.getChannelId(), c1);
                    if (first != order.canApplyCoupon(order.getChannelId(), c2)) {
                        return first ? -1 : 1;
                    }
                    if (!first) return 0;

                    if (c1.quota != c2.quota) {
                        // With c1.quota 5 and c2.quota 10 this returns 5, so the coupon with quota
                        // 10 sorts first.
                        return c2.quota - c1.quota;
                    }

                    // Prefer the higher ratio of quota to minimum recharge, then the smaller expireAt
                    double dif = (double) c2.quota / c2.minRecharge - (double) c1.quota / c1.minRecharge;
                    // This is reached only with equal quotas, so the ratio test prefers the
                    // smaller minRecharge: quota 10 with minimum 50 gives 0.2 and sorts before
                    // minimum 100 at 0.1.
                    if (dif == 0) {
                        long delta = c1.expireAt - c2.expireAt;
                        return delta == 0 ? 0 : delta < 0 ? -1 : 1;
                    } else {
                        return dif < 0 ? -1 : 1;
                    }
                }
            });

            // Empty string when no coupon fits the channel.
            return usableCoupons.size() > 0 ? usableCoupons.get(0).id : "";
        }
    }

    /**
     * Cancel this pay with the cancelled status and its details.
     */
    public void cancelRecharge() {
        if (recharging) {
            // The cancelled status goes through finishRecharge, so the listener hears code 1
            // before the order state is dropped.
            status = new PayStatus(1)
                    .withDetailsRes(ResourceUtils.getStringId("m4399_pay_status_cancelled_details"));
            finishRecharge();
            // finishRecharge has already cleared the flag; clearing status and payParams makes
            // isStateBroken report true for any page still open.
            recharging = false;
            status = null;
            payParams = null;
        }
    }

    /**
     * Reset state of pay manager when pay result arrived.
     */
    public synchronized void finishRecharge() {
        Logger.debugFormat("*****************>>>>>: %s, %s, %s, %s",
                recharging, payParams, status, rechargeListener == null);
        if (recharging) {
            // Expects status to be set. An unresolved status on an order with a coupon pushes the
            // order's mark, payable amount and status to that coupon.
            if (!status.isResolved() && payParams.hasCoupon()) {
                getPayParams().getCoupon().update(payParams.getMark(), payParams.getPayable(), payParams.getStatus());
            }

            if (rechargeListener != null) {
                rechargeListener.onRechargeFinished(status.isResolved(), status.code,
                        status.details);
                // Clearing the listener stops a later finishRecharge or onRechargeResult from
                // notifying the same caller twice.
                rechargeListener = null;
            }
            recharging = false;
        }
    }

    /**
     * Finish recharge and notify recharge listener.
     *
     * @param result the recharge result, which involves code & description.
     */
    synchronized void onRechargeResult(AlResult<Void> result) {
        Logger.debugFormat("+++++++++++++++++>>>>>: %s, %s, %s", recharging, payParams, result, rechargeListener== null);
        // Results that arrive after the recharge has finished or been cancelled are dropped.
        if (recharging) {
            if (rechargeListener != null) {
                rechargeListener.onRechargeFinished(result.success(), result.code(), result.message());
                rechargeListener = null;
            }
            recharging = false;
        }
    }

    public boolean checkBrokenState(FragmentActivity activity) {
        // When the state is broken, a toast explains it, the status becomes code 5 with that text,
        // and the activity is closed; a true return means the page is finishing.
        if (isStateBroken()) {
            final Context context = OperateSdk.getAppContext();
            final String message;
            // Falls back to fixed text when there is no app context to load the resource from.
            message = context != null ?
                    context.getString(ResourceUtils.getStringId("m4399_error_broken_state")) :
                    "Acme sdk: state broken";
            ActivityUtils.showToast(message);

            status = new PayStatus(5)
                    .withDetails(message);

            if (PackageUtils.isActivityAlive(activity)) {
                activity.finish();
            }
            return true;
        }

        return false;
    }

    public void failRecharge(FragmentActivity activity, int messageOfReason) {
        ActivityUtils.showToastRes(messageOfReason);
        // Code 3 is reported with the same resource id that the toast shows.
        onRechargeResult(new AlResult<Void>(3,
                false, messageOfReason));
        if (PackageUtils.isActivityAlive(activity)) {
            activity.finish();
        }
    }

    /**
     * Is state broken?
     *
     * @return {@code true} if it is broken.
     */
    public boolean isStateBroken() {
        OperateSession holder = OperateSession.getInstance();

        // Broken if the SDK isn't initialized, no order is set, the user is invalid
        // or the pay config isn't valid.
        if (!holder.hasAppContext() || payParams == null || payParams.origin == null ||
                !holder.getUserModel().isValid() ||
                !rechargeSession.hasValidConfig()) {
            return true;
        }
        return false;
    }

    public PayConfig getPayInfo() {
        return rechargeSession.payConfig;
    }

    public void setPayInfo(String payConfig, String channels) {
        rechargeSession.checkPayConfig(payConfig, channels);
    }

    public OrderModel getPayParams() {
        return payParams;
    }

    public PayStatus getStatus() {
        // Never returns null: while no status is set, each call returns a fresh code 9 failure
        // status.
        return null == status ? new PayStatus(9)
                .withDetailsRes(ResourceUtils.getStringId("m4399_pay_status_failed_details_null")) : status;
    }

    public OrderHistoryStore getOrderHistory() {
        // Synchronised on the session object, so this read waits for any code that holds that
        // lock.
        synchronized (rechargeSession) {
            return rechargeSession.history;
        }
    }

    public OrderDeliveryQueue getChannelHistory() {
        return rechargeSession.historyLoader;
    }

    public CouponProvider getCouponProvider() {
        return rechargeSession.getCouponProvider();
    }

    public double getBalance() {
        return rechargeSession.getBalanceProvider().getBalance();
    }

    public void requestBalance(ResultCallback<Double> callback) {
        rechargeSession.getBalanceProvider().fetchBalance(callback);
    }

    public void refreshBalance() {
        rechargeSession.getBalanceProvider().resetCache();
    }
}

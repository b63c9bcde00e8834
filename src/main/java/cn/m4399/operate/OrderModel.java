/*
 * Holds the state of one recharge order while a channel, coupon and amount are picked, and answers
 * whether a channel or coupon applies and what is payable. create returns ExcessOrderModel when
 * the order supports excess amounts and PlainOrderModel otherwise. The two differ in their channel
 * and coupon checks and in the Commodity they build for display. Channels and coupons are never
 * stored: each lookup goes by id through RechargeManager's pay info or coupon provider, so results
 * follow whatever those hold at call time. setChannelId sets assign, so it has to come before the
 * payable checks.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.coupon.Coupon;

/**
 * Model for order, judge if a Coupon can be used, and calculate order payable amount for certain situation.
 */
public abstract class OrderModel {
    public static final String KEY_KASTR = "kastr";
    public static final String KEY_KAPWD = "kapwd";

    /**
     * Values are stored as strings through putExtra. The map is cleared on every setChannelId
     * call.
     */
    public final Map<String, String> extras = new HashMap<>();

    public final Order origin;
    protected Currency currency;
    protected String channelId;
    /**
     * Amount to charge, in the same unit as origin.money(). It is set from the channel in
     * setChannelId and can be overridden through setAssign.
     */
    protected int assign;
    private String couponId;
    private String payId;

    private String mark;
    private long createAt;

    protected OrderModel(Order order) {
        origin = order;
    }

    public static OrderModel create(Order order) {
        return order.supportExcess() ? new ExcessOrderModel(order) : new PlainOrderModel(order);
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
        // Throws if the channel id is unknown, because findChannel's result is used directly.
        // Choosing a channel resets assign to that channel's resolved amount and discards extras
        // from the previous channel.
        this.assign = RechargeManager.getInstance().getPayInfo().findChannel(channelId).resolveAmount
                (origin.money(), origin.supportExcess(), origin.hasCommodity());
        extras.clear();
    }

    public void setAssign(int assign) {
        this.assign = assign;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public String getMark() {
        return mark;
    }

    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }

    public boolean hasCoupon() {
        // True only when an id is set and the provider still resolves it, so a coupon the provider
        // no longer returns counts as none.
        return !TextUtils.isEmpty(couponId) && getCoupon() != null;
    }

    public Coupon getCoupon() {
        return RechargeManager.getInstance().getCouponProvider().getCoupon(couponId);
    }

    public void setPayId(String payId) {
        this.payId = payId;
        // createAt records the moment payId is set, in epoch milliseconds.
        this.createAt = System.currentTimeMillis();
    }

    public OrderModel putExtra(String key, CharSequence value) {
        extras.put(key, String.valueOf(value));
        return this;
    }

    public boolean isCouponUsable(int money, Coupon coupon) {
        // money must reach minRecharge and strictly exceed quota. With minRecharge 0 and quota 10,
        // money 10 fails, so a coupon never brings the amount to zero or below.
        return coupon != null && coupon.isAvailable()
                && money >= coupon.minRecharge
                && money > coupon.quota;
    }

    /**
     * The coupon itself is not consulted. The result is true when the channel id resolves and the
     * subclass reports the channel as available.
     */
    public boolean canUseCoupon(String channelId) {
        PayChannel recharge = findRecharge(channelId);
        return recharge != null && isChannelAvailable(recharge);
    }
    public abstract boolean isChannelAvailable(PayChannel recharge);

    public boolean canUseCouponFor(String channelId, String couponId) {
        Coupon coupon = findCoupon(couponId);
        return coupon != null && canApplyCoupon(channelId, coupon);
    }
    public abstract boolean canApplyCoupon(String channelId, Coupon coupon);

    public Commodity getDiscountedPrice() {
        // Uses the stored couponId. When it resolves to no coupon, the plain display is returned.
        Coupon coupon = findCoupon(couponId);
        return coupon == null ? plainCommodity() : couponCommodity(coupon);
    }

    protected abstract Commodity plainCommodity();
    protected abstract Commodity couponCommodity(Coupon coupon);

    protected final Coupon findCoupon(String couponId) {
        return RechargeManager.getInstance().getCouponProvider().getCoupon(couponId);
    }

    protected final PayChannel findRecharge(String channelId) {
        return RechargeManager.getInstance().getPayInfo().findChannel(channelId);
    }

    public String getChannelId() {
        return channelId;
    }

    public PayChannel getRecharge() {
        return findRecharge(channelId);
    }

    public int getAssign() {
        return assign;
    }

    public int getPayable() {
        // A channel must resolve here whenever a coupon is present. With assign 100 and quota 10,
        // a channel without SDK support gives 90, while an SDK channel gives the full 100.
        if (hasCoupon()) {
            Coupon coupon = getCoupon();
            return getRecharge().isSdkAvailable() ? assign : assign - coupon.quota;
        }
        return assign;
    }

    public boolean isPayable(int amount, String couponId) {
        // Without a coupon, any amount is accepted. With one, the given couponId must match and
        // the amount must be exact: with assign 100 and quota 10, an SDK channel requires 100 and
        // any other channel requires 90.
        if (hasCoupon()) {
            if (!TextUtils.equals(couponId, this.couponId)) {
                return false;
            }
            Coupon coupon = getCoupon();
            PayChannel recharge = getRecharge();
            int payable = getPayable();
            if (recharge.isSdkAvailable()) {
                return amount == payable;
            } else {
                return amount == assign - coupon.quota;
            }
        }
        return true;
    }

    public String getCouponId() {
        return couponId;
    }

    public String getPayIdValue() {
        return payId;
    }

    public long getCreateAt() {
        return createAt;
    }

    public int getStatus() {
        // The status comes from RechargeManager rather than from this order, so every model
        // reports the same value.
        return RechargeManager.getInstance().getStatus().code;
    }

    @NonNull
    @Override
    public String toString() {
        return
                "OrderModel{extra=" + extras +
                        ", origin=" + origin +
                        ", currency=" + currency +
                        ", channelId='" + channelId + '\'' +
                        ", assign=" + assign +
                        ", couponId='" + couponId + '\'' +
                        ", payId='" + payId + '\'' +
                        ", mark='" + mark + '\'' +
                        ", createAt='" + createAt + '\'' +
                        ", status=" + getStatus() +
                        '}';
    }

    /*
     * Implement for assigned amount to buy service.
     */
    private static class PlainOrderModel extends OrderModel {
        protected PlainOrderModel(Order order) {
            super(order);
        }

        @Override
        public boolean isChannelAvailable(PayChannel recharge) {
            // A plain order pays exactly origin.money(), so the channel is checked with
            // supportsMoneyStrict on that unchanged amount.
            return !recharge.inMaintenance && recharge.supportsMoneyStrict(origin.money());
        }

        @Override
        public boolean canApplyCoupon(String channelId, Coupon coupon) {
            PayChannel recharge = findRecharge(channelId);
            // Coupons apply only on channels without SDK support, and the channel must accept the
            // reduced amount: money 60 with quota 10 needs supportsMoneyStrict(50).
            return recharge != null
                    && !recharge.inMaintenance
                    && isCouponUsable(origin.money(), coupon)
                    && !recharge.isSdkAvailable()
                    && recharge.supportsMoneyStrict(origin.money() - coupon.quota);
        }

        @Override
        public Commodity plainCommodity() {
            // The order's commodity text is used when it has one. Otherwise assign times
            // currencyRate is followed directly by currencyName, which needs setCurrency to have
            // been called.
            return origin.hasCommodity() ? new Commodity(origin.commodity()) :
                    new Commodity(assign * currency.currencyRate + currency.currencyName);
        }

        @Override
        public Commodity couponCommodity(Coupon coupon) {
            // Only when StatusCodes.isLoginError accepts the channel id is the coupon quota added
            // as a suffix. Otherwise the display matches plainCommodity.
            if (StatusCodes.isLoginError(channelId)) {
                return plainCommodity().setSuffix((coupon.quota * currency.currencyRate + currency.currencyName));
            }
            return plainCommodity();
        }
    }

    /*
     * Implement for any assigned amount to buy service.
     */
    private static class ExcessOrderModel extends OrderModel {
        protected ExcessOrderModel(Order order) {
            super(order);
        }

        /**
         * For SDK channels, the channel must be able to pay assign, and the coupon is tested
         * against the amount the channel resolves for assign. For other channels, the coupon is
         * tested against origin.money() and the channel must pay money minus quota, e.g.
         * canPay(50, …) for money 60 and quota 10.
         */
        private boolean checkExcessCoupon(String channelId, Coupon coupon) {
            PayChannel recharge = findRecharge(channelId);
            if (recharge == null || recharge.inMaintenance) {
                return false;
            }

            int money = origin.money();
            boolean supportExcess = origin.supportExcess();
            boolean hasCommodity = origin.hasCommodity();
            if (recharge.isSdkAvailable()) {
                return recharge.canPay(assign, supportExcess, hasCommodity) &&
                        isCouponUsable(recharge.resolveAmount(assign, supportExcess, hasCommodity), coupon);
            } else {
                return isCouponUsable(money, coupon) &&
                        recharge.canPay(money - coupon.quota, supportExcess, hasCommodity);
            }
        }

        @Override
        public boolean isChannelAvailable(PayChannel recharge) {
            return !recharge.inMaintenance &&
                    recharge.canPay(origin.money(), origin.supportExcess(), origin.hasCommodity());
        }

        @Override
        public boolean canApplyCoupon(String channelId, Coupon coupon) {
            // When StatusCodes.isRetryable accepts the id, the coupon counts as applicable if any
            // of three fixed channel ids passes. They are tried in this order and the check stops
            // at the first success.
            if (StatusCodes.isRetryable(channelId)) {
                return checkExcessCoupon("161", coupon) ||
                        checkExcessCoupon("162", coupon) ||
                        checkExcessCoupon("163", coupon);
            }
            return checkExcessCoupon(channelId, coupon);
        }

        @Override
        public Commodity plainCommodity() {
            if (origin.hasCommodity()) {
                String commodity = origin.commodity();
                // plus is the amount above the order's own money. Money 60 with assign 100 shows
                // the commodity with a plus of 40, while assign at or below money shows the
                // commodity alone.
                int plus = assign - origin.money();
                if (plus > 0) {
                    return new Commodity(commodity).setPlus((plus * currency.currencyRate + currency.currencyName));
                } else {
                    return new Commodity(commodity);
                }
            }
            // Without a commodity, the converted assign amount is shown.
            return new Commodity(assign * currency.currencyRate + currency.currencyName);
        }

        @Override
        public Commodity couponCommodity(Coupon coupon) {
            if (StatusCodes.isLoginError(channelId)) {
                return plainCommodity().setSuffix((coupon.quota * currency.currencyRate + currency.currencyName));
            }
            // Outside the login-error case, the coupon display shows the original commodity or
            // order money, not assign.
            if (origin.hasCommodity()) {
                return new Commodity(origin.commodity());
            } else {
                return new Commodity(origin.money() * currency.currencyRate + currency.currencyName);
            }
        }
    }
}

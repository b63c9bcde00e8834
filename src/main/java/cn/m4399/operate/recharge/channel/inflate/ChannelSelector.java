/*
 * Dialog that lists channel ranks, each row showing an icon, a name and a status badge. The rows
 * are rendered by an inner view holder that queries RechargeManager for the balance, order and
 * coupons on every bind. Taps go through ChannelClickListener, which may first request the
 * balance. On success that request calls initView again, which builds a fresh adapter so the Youbi
 * row shows the fetched balance.
 */
package cn.m4399.operate.recharge.channel.inflate;

import static cn.m4399.operate.support.ResourceUtils.getDimenId;
import static cn.m4399.operate.support.ResourceUtils.getDrawableId;
import static cn.m4399.operate.support.ResourceUtils.getIdByName;
import static cn.m4399.operate.support.ResourceUtils.getLayoutId;
import static cn.m4399.operate.support.ResourceUtils.getStringId;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.CheckableListAdapter;
import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.StatusCodes;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.support.Predicate;
import cn.m4399.operate.support.StringUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.NetworkImageView;

import java.util.List;

/**
 * Dialog listing payment channel ranks; subclasses decide what happens when an allowed rank is
 * picked. The list is bound once in initView and read by index from ChannelClickListener, so it
 * must match adapter order.
 */
public abstract class ChannelSelector extends AbsDialog {
    final List<ChannelRank> channels;

    public ChannelSelector(@NonNull Activity activity,
                           List<ChannelRank> channels) {
        super(activity, new Params()
                .setLayoutRes(getLayoutId("m4399_pay_channel_select_dialog"))
                .setWidthRes(getDimenId("m4399_dialog_width_large"))
                .setCancelable2(true));
        // Stored so BalanceCheckCallback can open its captcha dialog on this same activity.
        setOwnerActivity(activity);
        this.channels = channels;
    }

    static RechargeManager getRechargeManager() {
        return RechargeManager.getInstance();
    }

    @Override
    protected void initView() {
        // The return button goes through onBackPressed, the same path as the system back key.
        setOnClick(getIdByName("m4399_nav_return"),
                new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChannelSelector.this.onBackPressed();
            }
        });
        ListView list = findViewById(getIdByName("m4399_pay_channel_rank_list"));
        // A new adapter is built on each call, so a second initView after a balance fetch redraws
        // every row with current data.
        list.setAdapter(new CheckableListAdapter<>(list,
                channels,
                ChannelViewHolder.class,
                getLayoutId("m4399_pay_channel_rank_item")));
        list.setOnItemClickListener(new ChannelClickListener(this));
    }

    @Override
    protected void initData() {
    }

    protected abstract void onChannelSelected(ChannelRank channel);

    private static class ChannelViewHolder extends ItemHolder {
        NetworkImageView icon;
        TextView nameView;
        TextView stateView;

        /**
         * True when at least one coupon can be applied for the given leaf channel id; the whole
         * coupon list is filtered on each row bind.
         */
        private boolean hasCoupon(final String lid) {
            return getRechargeManager().getCouponProvider()
                    .filterCoupons(new Predicate<Coupon>() {
                        @Override
                        public boolean test(Coupon coupon) {
                            return getRechargeManager().getPayParams()
                                    .canApplyCoupon(lid, coupon);
                        }
                    }).size() > 0;
        }

        /**
         * True when some coupon is usable for the original order's money regardless of channel; it
         * only feeds the coupon-inapplicable badge for allowed ranks without an applicable coupon.
         */
        private boolean hasInapplicableCoupon() {
            return getRechargeManager().getCouponProvider()
                    .filterCoupons(new Predicate<Coupon>() {
                        @Override
                        public boolean test(Coupon coupon) {
                            return getRechargeManager().getPayParams()
                                    .isCouponUsable(getRechargeManager().getPayParams()
                                            .origin.money(), coupon);
                        }
                    }).size() > 0;
        }

        private CharSequence makeYoubiLabel(String fmt) {
            double balance = getRechargeManager().getBalance();
            // A balance of -1 means not yet fetched and selects the refresh format; otherwise the
            // balance is truncated to int, e.g. 12.9 shows as 12.
            return (int) balance == -1 ?
                    StringUtils.getHtmlText(getStringId(
                            "m4399_pay_channel_youbi_name_fmt_refresh"), fmt) :
                    StringUtils.getHtmlText(
                            getStringId("m4399_pay_channel_youbi_name_fmt"),
                            fmt, (int) balance);
        }

        @Override
        protected void bindViews(View container) {
            icon = container.findViewById(getIdByName("m4399_pay_channel_ico"));
            nameView = container.findViewById(getIdByName("m4399_pay_channel_name"));
            stateView = container.findViewById(getIdByName("m4399_pay_channel_state"));
        }

        protected void bindChannel(int idx, ChannelRank rank) {
            final boolean allowed = rank.hasSupportedLeaf();

            // Ranks without a supported leaf are dimmed to half opacity but still bound;
            // ChannelClickListener ignores taps on them.
            icon.setAlpha(allowed ? 1.0f : 0.5f);
            nameView.setAlpha(allowed ? 1.0f : 0.5f);
            stateView.setAlpha(allowed ? 1.0f : 0.5f);

            icon.setImageUrl(rank.iconUrl);
            final String leafId = rank.firstLeaf();
            // Only the rank whose first leaf id is "0" gets the balance-bearing Youbi label; other
            // ranks show their plain name.
            final CharSequence name = leafId.equals("0") ?
                    makeYoubiLabel(rank.name) : rank.name;
            nameView.setText(name);
            // Holders are reused, so the badge is made visible on each bind and hidden again at
            // the end if no branch filled it.
            stateView.setVisibility(View.VISIBLE);

            boolean hanledState = false;
            final boolean hasCoupon = hasCoupon(leafId);
            // Badge priority: maintenance first, then disallowed ranks, then for allowed ranks a
            // coupon badge, a login-error coupon notice or the discount category.
            if (rank.inMtState) {
                stateView.setText(getStringId("m4399_pay_channel_state_maintained"));
                stateView.setBackgroundResource(
                        getDrawableId("m4399_ope_pay_shape_channel_state_invalid"));
                hanledState = true;
            } else if (!allowed) {
                // A disallowed rank shows the coupon-inapplicable text when some coupon applies to
                // its leaf, and the money-inapplicable text otherwise.
                stateView.setText(hasCoupon ?
                        getStringId("m4399_pay_channel_state_coupon_inapplicable") :
                        getStringId("m4399_pay_channel_state_money_inapplicable"));
                stateView.setBackgroundResource(
                        getDrawableId("m4399_ope_pay_shape_channel_state_invalid"));
                hanledState = true;
            } else {
                // A non-empty category both enables the discount badge and supplies its text.
                final boolean hasDiscount = StringUtils.isAllNotEmpty(rank.category);
                if (hasCoupon) {
                    // With an applicable coupon, a leaf id passing isLoginError gets the
                    // coupon-applicable badge ahead of any discount; other leaves fall through to
                    // the discount badge, or get none without a category.
                    if (StatusCodes.isLoginError(leafId)) {
                        stateView.setText(getStringId("m4399_pay_channel_state_coupon_applicable"));
                        stateView.setBackgroundResource(
                                getDrawableId("m4399_ope_pay_shape_channel_state_available"));
                        hanledState = true;
                    } else if (hasDiscount) {
                        stateView.setBackgroundResource(
                                getDrawableId("m4399_ope_pay_shape_channel_state_discount"));
                        stateView.setText(rank.category);
                        hanledState = true;
                    }
                } else if (StatusCodes.isLoginError(leafId) && hasInapplicableCoupon()) {
                    stateView.setText(getStringId("m4399_pay_channel_state_coupon_inapplicable"));
                    stateView.setBackgroundResource(getDrawableId("m4399_ope_pay_shape_channel_state_available"));
                    hanledState = true;
                } else if (hasDiscount) {
                    stateView.setBackgroundResource(getDrawableId("m4399_ope_pay_shape_channel_state_discount"));
                    stateView.setText(rank.category);
                    hanledState = true;
                }
            }
            // Example: an allowed rank that has no coupon, is not a login-error leaf and has an
            // empty category reaches here unhandled, so its badge is hidden.
            if (!hanledState) {
                stateView.setVisibility(View.GONE);
            }
        }

        @Override
        protected void bindItem(int idx, Object data) {
            bindChannel(idx, (ChannelRank) data);
        }
    }
}

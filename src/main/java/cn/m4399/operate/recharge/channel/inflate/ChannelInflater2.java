/*
 * Builds the payment entry screen on top of ChannelInflater: a toolbar with a help action, order
 * info, a row of channel chips, a coupon row and a separate coupon obtain entry. bindView fills
 * the screen once. After that, chip clicks, the overflow selector, coupon dialogs and coupon
 * refreshes call back into onChannelSelected, bindCoupon, bindOrderInfo and bindCouponObtain to
 * redraw the same root view. The order from getOrder() is the shared state: channel and coupon id
 * are written there first, and the views are then rebound from it. ChannelChooser groups pay
 * channels by rank and splits them into visible chips and an overflow list.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.PayChannel;
import cn.m4399.operate.OrderModel;
import cn.m4399.operate.extension.person.CouponListDialog;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.channel.ChannelChangeListener;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.help.HelpFragment;
import cn.m4399.operate.support.Predicate;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.CouponLoader;

import java.util.ArrayList;
import java.util.List;

public class ChannelInflater2 extends ChannelInflater {

    /**
     * Picks one of five row styles from the order and coupon state and sets the tip text. When
     * recharge is reported allowed, it applies the disabled style 5 and returns before the click
     * listener is attached.
     */
    void bindCoupon(final Activity activity, View root) {
        final OrderModel order = getOrder();
        if (RechargeManager.getInstance().isRechargeAllowed()) {
            applyCouponStyle(5, root, ResourceUtils.getString3(ResourceUtils.getStringId
                    ("m4399_pay_coupon_disabled_bz_mode")));
            return;
        } else if (getCoupons().hasCoupons()) {
            // With a coupon already on the order, style 1 is used when the coupon has an icon
            // title and style 2 otherwise. The corner mark shows that title, with one background
            // for iconType 1 and the other drawable for any other value.
            if (order.hasCoupon()) {
                final Coupon coupon = order.getCoupon();
                final int type = TextUtils.isEmpty(coupon.iconTitle) ? 2 : 1;
                applyCouponStyle(type, root, ResourceUtils.getFormattedString(ResourceUtils.getStringId
                        ("m4399_pay_coupon_selected"), new Object[]{coupon.quota}));

                final TextView iconView = (TextView) root.findViewById
                        (ResourceUtils.getIdByName("m4399_ope_coupon_corner_mark"));
                iconView.setText(coupon.iconTitle);
                iconView.setBackgroundResource(1 == coupon.iconType ?
                        ResourceUtils.getDrawableId("m4399_ope_coupon_shape_icon_available_exclusive") :
                        ResourceUtils.getDrawableId("m4399_ope_coupon_shape_icon_available_vip"));
            } else {
                // Counts the coupons the order would accept on its current channel. For example, 3
                // matches give style 3 with a count tip, and 0 matches give style 4 with the
                // none-available tip.
                final int total = getCoupons().filterCoupons(new Predicate<Coupon>() {
                    @Override
                    public boolean test(Coupon value) {
                        return order.canApplyCoupon(order.getChannelId(), value);
                    }
                }).size();
                final boolean usable = total > 0;
                // When the order has no recharge, its SDK is unavailable, or its origin supports
                // excess, the channel-based count decides the style.
                if (null == order.getRecharge() || !order.getRecharge().isSdkAvailable()) {
                    applyCouponStyle(usable ? 3 : 4, root, usable ? ResourceUtils.getFormattedString(
                            ResourceUtils.getStringId("m4399_pay_coupon_available_fmt"), new Object[]{total}) :
                            ResourceUtils.getString3(ResourceUtils.getStringId("m4399_pay_coupon_none_available")));
                } else if (order.origin.supportExcess()) {
                    applyCouponStyle(usable ? 3 : 4, root, usable ? ResourceUtils.getFormattedString(
                            ResourceUtils.getStringId("m4399_pay_coupon_available_fmt"), new Object[]{total}) :
                            ResourceUtils.getString3(ResourceUtils.getStringId("m4399_pay_coupon_none_available")));
                } else {
                    // Otherwise coupons are counted against the assigned amount. If some fit, the
                    // row is disabled (style 5) with the money-unavailable tip; if none fit, it
                    // shows style 4.
                    final int moneyTotal = getCoupons().filterCoupons(new Predicate<Coupon>() {
                        @Override
                        public boolean test(Coupon value) {
                            return order.isCouponUsable(order.getAssign(), value);
                        }
                    }).size();
                    final boolean moneyUsable = moneyTotal > 0;
                    applyCouponStyle(moneyUsable ? 5 : 4, root, ResourceUtils.getString3(moneyUsable ?
                            ResourceUtils.getStringId("m4399_pay_coupon_money_unavailable") :
                            ResourceUtils.getStringId("m4399_pay_coupon_none_available")));
                }
            }
        } else {
            applyCouponStyle(4, root, ResourceUtils.getString3(ResourceUtils.getStringId("m4399_pay_coupon_none_available")));
        }
        // Every branch except the early return reaches this line. A style 5 row from the amount
        // check still gets the listener, but applyCouponStyle has already disabled that row.
        root.findViewById(ResourceUtils.getIdByName("m4399_pay_coupon_content")).setOnClickListener
                (createCouponClickListener(activity, root));
    }

    /**
     * Sets the tip, then for styles 1 to 5 sets the row's enabled state, text colour, arrow image
     * and visibility, and corner mark visibility. Any other style number changes only the text.
     */
    private void applyCouponStyle(int style, View root, String tip) {
        final View couponContent = root.findViewById(ResourceUtils.getIdByName("m4399_pay_coupon_content"));
        final TextView couponMark = (TextView) root.findViewById(ResourceUtils.getIdByName("m4399_ope_coupon_corner_mark"));
        final TextView couponName = (TextView) root.findViewById(ResourceUtils.getIdByName("m4399_pay_coupon_name"));
        final ImageView arrow = (ImageView) root.findViewById(ResourceUtils.getIdByName("m4399_pay_coupon_arrow"));

        couponName.setText(tip);

        switch (style) {
            case 1: // Selected coupon which has icon.
                couponContent.setEnabled(true);
                couponName.setTextColor(ResourceUtils.getColor2(ResourceUtils.getColorId("m4399_ope_color_ff5b45")));
                arrow.setImageResource(ResourceUtils.getDrawableId("m4399_ope_pay_coupon_arrow_red"));
                arrow.setVisibility(View.VISIBLE);
                couponMark.setVisibility(View.VISIBLE);
                break;
            case 2: // Selected coupon which has no icon.
                couponContent.setEnabled(true);
                couponName.setTextColor(ResourceUtils.getColor2(ResourceUtils.getColorId("m4399_ope_color_ff5b45")));
                arrow.setImageResource(ResourceUtils.getDrawableId("m4399_ope_pay_coupon_arrow_red"));
                arrow.setVisibility(View.VISIBLE);
                couponMark.setVisibility(View.GONE);
                break;
            case 3: // Unselected coupon hint
                couponContent.setEnabled(true);
                couponName.setTextColor(ResourceUtils.getColor2(ResourceUtils.getColorId("m4399_rec_color_blue_33bdfc")));
                arrow.setImageResource(ResourceUtils.getDrawableId("m4399_ope_pay_coupon_arrow_blue"));
                arrow.setVisibility(View.VISIBLE);
                couponMark.setVisibility(View.GONE);
                break;
            case 4: // No available coupons hint
                couponContent.setEnabled(true);
                couponName.setTextColor(ResourceUtils.getColor2(ResourceUtils.getColorId("m4399_rec_color_disabled")));
                arrow.setImageResource(ResourceUtils.getDrawableId("m4399_ope_pay_coupon_arrow_grey"));
                arrow.setVisibility(View.VISIBLE);
                couponMark.setVisibility(View.GONE);
                break;
            case 5: // Available coupons banned/unavailable/cannot select hint
                couponContent.setEnabled(false);
                couponName.setTextColor(ResourceUtils.getColor2(ResourceUtils.getColorId("m4399_rec_color_disabled")));
                arrow.setImageResource(ResourceUtils.getDrawableId("m4399_ope_pay_coupon_arrow_grey"));
                arrow.setVisibility(View.GONE);
                couponMark.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * CouponObtainCallback later shows or hides the obtain entry on this same root, depending on
     * the loader's answer.
     */
    final void bindCouponObtain(final Activity activity, final View root) {
        CouponLoader.fetchCoupon(activity, new CouponObtainCallback(this, root, activity));
    }

    /**
     * Closing the coupon list dialog triggers a coupon refetch and a rebind of this root through
     * CouponDismissListener.
     */
    void bindDismissListener(Activity activity, final View root, CouponListDialog dialog) {
        dialog.setOnDismissListener(new CouponDismissListener(this, root, activity));
    }

    private View.OnClickListener createCouponClickListener(final Activity activity, final View root) {
        return new CouponSelectClickListener(this, activity, root);
    }

    private void bindChips(Activity activity, View root, final ChannelChangeListener listener) {
        // The chooser is built from the order's current channel id, so the chip selected first is
        // the channel already on the order.
        ChannelChooser chooser = new ChannelChooser(getOrder().getChannelId());
        final ChipGroup chipGroup = (ChipGroup) root.findViewById(ResourceUtils.getIdByName("m4399_pay_chip_group"));
        // Java evaluates arguments left to right, so getDisplayChannels() runs before
        // selectedIndex is read. Any overflow selection is therefore already counted at its
        // appended index.
        chipGroup.bindChips(chooser.getDisplayChannels(), chooser.selectedIndex, chooser.getItemCount());
        chipGroup.setItemClickListener(new ChannelChipClickListener(this, activity, chooser, chipGroup, root, listener));
    }

    /**
     * Captures the payable amount before switching channel. Channel and best coupon are written to
     * the order before the rebinding reads them, and the obtain entry is refetched only when the
     * amount changed, for example from 100 to 95.
     */
    final void onChannelSelected(Activity activity, View root, ChannelRank rank, ChannelChangeListener listener) {
        int origin = getOrder().getPayable();
        getOrder().setChannelId(rank.firstLeaf());
        // The id used is firstLeaf(), which for a merged rank is whichever id its HashSet yields
        // first, not necessarily the first channel in the list.
        String best = RechargeManager.getInstance().getBestCouponCode(rank.firstLeaf());
        getOrder().setCouponId(best);
        bindOrderInfo(root);
        bindCoupon(activity, root);
        if (origin != getOrder().getPayable()) {
            bindCouponObtain(activity, root);
        }
        listener.onChannelChanged(rank.firstLeaf());
    }

    @Override
    public void bindView(final AbsActivity activity, View root, ChannelChangeListener listener) {
        bindToolbar(activity, root)
                .setTitle((Integer) ResourceUtils.getStringId("m4399_pay_action"))
                .setToolListener(ResourceUtils.getLayoutId("m4399_pay_entry_fragment_tools"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.showFragment(new HelpFragment(), true);
                    }
                });

        bindOrderInfo(root);
        bindUserName(root);

        // The AbsActivity is handed on as a plain Activity to the chip and coupon helpers.
        final Activity mcthat = activity;
        bindChips(mcthat, root, listener);
        bindCoupon(mcthat, root);
        bindCouponObtain(mcthat, root);
    }


    /**
     * Holds the chip state for one binding. selectedChannel is an overflow rank that must also be
     * shown as a chip. selectedIndex stays -1 until a visible or appended rank holds the selected
     * id.
     */
    class ChannelChooser {
        final List<ChannelRank> visibleChannels = new ArrayList<>();
        final List<ChannelRank> overflowChannels = new ArrayList<>();
        ChannelRank selectedChannel;
        int selectedIndex = -1;

        ChannelChooser(String selectedId) {
            final int maxVisible = getPayChannels().getChannelCount();
            final List<PayChannel> channels = getPayChannels().getChannels();
            ChannelRank lastRank = null;
            ChannelRank rank;
            for (int i = 0; i < channels.size(); i++) {
                PayChannel channel = channels.get(i);
                // Only neighbouring channels with an equal rank merge, so grouping depends on
                // channels of one rank being adjacent in the list. The same rank seen again later
                // becomes a separate ChannelRank.
                if (null != lastRank && channel.rank == lastRank.rank) {
                    lastRank.mergeLeaf(channel);
                    continue;
                }
                rank = new ChannelRank(channel, selectedId);
                lastRank = rank; // Regroup the list

                // Split the list of the channels by count threshold and availability.
                if (visibleChannels.size() < maxVisible && rank.hasSupportedLeaf()) {
                    visibleChannels.add(rank);
                    if (rank.hasLeaf(selectedId)) {
                        selectedIndex = visibleChannels.indexOf(rank);
                    }
                } else {
                    overflowChannels.add(rank);
                }
            }

            // TextUtils.isEmpty also covers a null id, so no overflow rank is searched.
            if (TextUtils.isEmpty(selectedId)) {
                return;
            }

            // A selected channel found in overflow is remembered so getDisplayChannels appends it
            // as an extra chip.
            for (final ChannelRank overflow : overflowChannels) {
                if (overflow.hasLeaf(selectedId)) {
                    selectedChannel = overflow;
                    break;
                }
            }
        }

        /**
         * Returns true and replaces the stored selection when there was none or the rank differs.
         * The same rank returns false, so the caller adds no duplicate chip.
         */
        boolean selectChannel(ChannelRank selection) {
            final boolean richanged = null == selectedChannel ||
                    selectedChannel.rank != selection.rank;
            if (richanged) {
                // Old selection is though not displayed in chipGroup, we keep it seperately.
                selectedChannel = selection;
            }
            return richanged;
        }

        /**
         * For example, 4 visible channels give a count of 6.
         */
        int getItemCount() {
            // Visible channels plus two extra slots.
            return visibleChannels.size() + 2;
        }

        /**
         * Contains selection from overflowed
         */
        List<ChannelRank> getDisplayChannels() {
            // With an overflow selection, builds a new list with it appended and points
            // selectedIndex at it; 4 visible channels give index 4. Otherwise it returns
            // visibleChannels itself, so changes to the result change the chooser's list.
            final List<ChannelRank> displays;
            if (null != selectedChannel) {
                displays = new ArrayList<>(visibleChannels);
                displays.add(selectedChannel);

                // Update the index on display
                selectedIndex = displays.size() - 1;
            } else {
                displays = visibleChannels;
            }
            return displays;
        }

        List<ChannelRank> getOverflowChannels() {
            // Returns the chooser's own list, which the selector dialog shows.
            return overflowChannels;
        }
    }
}

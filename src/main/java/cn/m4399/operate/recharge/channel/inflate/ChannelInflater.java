/*
 * Base class for the objects that fill a payment-channel screen. Subclasses implement bindView and
 * combine the protected helpers that wire the navigation bar, order summary, user name and click
 * targets. All data comes from process-wide singletons: the order, pay configuration and coupon
 * provider from RechargeManager, and the user from OperateSession.
 */
package cn.m4399.operate.recharge.channel.inflate;

import static cn.m4399.operate.support.ResourceUtils.getFormattedString;
import static cn.m4399.operate.support.ResourceUtils.getIdByName;
import static cn.m4399.operate.support.ResourceUtils.getStringId;

import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.OrderModel;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.channel.ChannelChangeListener;
import cn.m4399.operate.recharge.coupon.CouponProvider;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.NavigationBar;

public abstract class ChannelInflater {
    public abstract void bindView(final AbsActivity ui, View view,
                                  final ChannelChangeListener listener);

    /**
     * Create base views, such as navigation bar.
     *
     * @param ui   The activity to which the views to be bound.
     * @param root The root view.
     */
    protected NavigationBar bindToolbar(final AbsActivity ui, View root) {
        // The navigation bar's return button behaves like the system back key of the given
        // activity.
        return new NavigationBar(root)
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ui.onBackPressed();
                    }
                });
    }

    protected void bindOrderInfo(View view) {
        OrderModel order = getOrder();
        ((TextView) view.findViewById(getIdByName("m4399_pay_tv_payable_value")))
                .setText(String.valueOf(order.getPayable()));
        TextView originFee = view.findViewById(getIdByName("m4399_pay_tv_origin_fee"));

        // The struck-through original amount appears only when the order has a coupon and the
        // recharge is not SDK-available; both other cases blank the field, so a rebind clears any
        // value left from an earlier bind.
        if (order.hasCoupon()) {
            if (!order.getRecharge().isSdkAvailable()) {
                originFee.setText(getFormattedString(
                        getStringId("m4399_pay_order_origin_money"),
                        order.getAssign()));
                // setFlags replaces the whole flag set, so anti-aliasing has to be passed along
                // with the strike-through or it would be lost.
                originFee.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            } else {
                originFee.setText("");
            }
        } else {
            originFee.setText("");
        }
        ((TextView) view.findViewById(getIdByName("m4399_pay_status_order_commodity")))
                .setText(order.getDiscountedPrice().getDisplayText());
    }

    protected void bindUserName(View view) {
        ((TextView) view.findViewById(getIdByName("m4399_pay_tv_user_name")))
                .setText(getUser().name);
    }

    /**
     * Bind click for a view.
     *
     * @param root     The root of view.
     * @param childId  The id of view on which will trigger a click effect.
     * @param listener The listener called back when clicked.
     */
    protected final void bindClick(View root, int childId,
                                   View.OnClickListener listener) {
        View childView = root.findViewById(childId);
        // An id absent from the layout is skipped without error, so one helper can serve layouts
        // that lack some clickable views.
        if (childView != null) {
            childView.setClickable(true);
            childView.setFocusable(true);
            childView.setOnClickListener(listener);
        }
    }

    /**
     * Each accessor reads the singleton on every call instead of caching, so bindings always see
     * the order or configuration currently held there.
     */
    protected final OrderModel getOrder() {
        return RechargeManager.getInstance().getPayParams();
    }

    protected final UserModel getUser() {
        return OperateSession.getInstance().getUserModel();
    }

    protected final PayConfig getPayChannels() {
        return RechargeManager.getInstance().getPayInfo();
    }

    protected final CouponProvider getCoupons() {
        return RechargeManager.getInstance().getCouponProvider();
    }
}

/*
 * A dialog that picks a coupon for the current order. The constructor filters the provider's
 * coupons once against the order, the assigned amount and the order's channel. initView shows that
 * list with the current choice checked. Tapping an item or "none" passes its id, or "", to
 * onCouponSelected and then closes the dialog; the return button closes it without a choice.
 */
package cn.m4399.operate.recharge.coupon;

import static cn.m4399.operate.support.ResourceUtils.getDimenId;
import static cn.m4399.operate.support.ResourceUtils.getIdByName;
import static cn.m4399.operate.support.ResourceUtils.getLayoutId;
import static cn.m4399.operate.support.ResourceUtils.getStringId;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.CheckableListAdapter;
import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.OrderModel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.Predicate;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.AbsDialog;

import java.util.List;

/**
 * Lists the coupons the order can use at the assigned amount on its channel; picking one, or
 * none, closes the dialog and reports the choice ("" for none).
 */
public abstract class CouponSelector extends AbsDialog {
    /**
     * A snapshot taken in the constructor; later fetches by the provider do not change what this
     * dialog shows.
     */
    private final List<Coupon> coupons;
    /**
     * The id of the coupon chosen before; it decides which row starts checked.
     */
    private final String couponId;

    public CouponSelector(@NonNull Activity activity, final int assign, String couponId) {
        super(activity, new Params()
                .setLayoutRes(getLayoutId("m4399_pay_coupon_select_dialog"))
                .setWidthRes(getDimenId("m4399_dialog_width_large"))
                .setCancelable2(true));
        this.couponId = couponId;
        // The order is read once, here; a coupon is listed only if it is usable at this amount and
        // also on the order's current channel.
        final OrderModel order = RechargeManager.getInstance().getPayParams();
        coupons = RechargeManager.getInstance().getCouponProvider().filterCoupons(new Predicate<Coupon>() {
            @Override
            public boolean test(Coupon coupon) {
                return order.isCouponUsable(assign, coupon) && order.canApplyCoupon(order.getChannelId(), coupon);
            }
        });
    }

    public abstract void onCouponSelected(String couponId);

    @Override
    protected void initView() {
        // Closes the dialog without calling onCouponSelected, so the earlier choice stands.
        setOnClick(getIdByName("m4399_nav_return"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setOnClick(getIdByName("m4399_pay_coupon_none"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "" means no coupon.
                select("");
            }
        });
        ListView list = findViewById(getIdByName("m4399_pay_coupon_list"));
        CheckableListAdapter<Coupon> adapter = new CheckableListAdapter<>(list, coupons,
                CouponHolder.class, getLayoutId("m4399_pay_coupon_item"));
        list.setAdapter(adapter);
        // equals with a null or unknown couponId matches no coupon.
        adapter.selectMatching(new Predicate<Coupon>() {
            @Override
            public boolean test(Coupon coupon) {
                return coupon.id.equals(couponId);
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter was given this same list, so a row's position indexes it directly.
                select(coupons.get(position).id);
            }
        });
    }

    /**
     * Nothing to load here; the list was built in the constructor.
     */
    @Override
    protected void initData() {
    }

    /**
     * Reports the choice before dismissing.
     */
    private void select(String id) {
        onCouponSelected(id);
        dismiss();
    }

    static class CouponHolder extends ItemHolder<Coupon> {
        TextView quotaView;
        TextView conditionView;

        @Override
        protected void bindViews(View root) {
            quotaView = root.findViewById(getIdByName("m4399_pay_coupon_quota"));
            conditionView = root.findViewById(getIdByName("m4399_pay_coupon_condition"));
        }

        @Override
        protected void bindItem(int position, Coupon coupon) {
            // Formats the coupon's quota and its minimum recharge into their string resources.
            quotaView.setText(ResourceUtils.getFormattedString(getStringId("m4399_pay_coupon_selected"), coupon.quota));
            conditionView.setText(ResourceUtils.getFormattedString(
                    getStringId("m4399_ope_message_pay_success_condition"), coupon.minRecharge));
        }
    }
}

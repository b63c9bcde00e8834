/*
 * Binds the money-channel payment screen: a toolbar titled with the recharge's short name, payable
 * amount and commodity text, the user name, card serial and code inputs that gate the confirm
 * button, a grid of selectable amounts, and the coupon entry. Picking an amount writes it to the
 * shared order and asks RechargeManager for the best coupon for the order's channel. The coupon
 * and order views are then rebound from the updated order.
 */
package cn.m4399.operate.recharge.channel.inflate;

import static cn.m4399.operate.support.ResourceUtils.getFormattedString;
import static cn.m4399.operate.support.ResourceUtils.getIdByName;
import static cn.m4399.operate.support.ResourceUtils.getLayoutId;
import static cn.m4399.operate.support.ResourceUtils.getStringId;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.CheckableListAdapter;
import cn.m4399.operate.Currency;
import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.Order;
import cn.m4399.operate.OrderModel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.channel.ChannelChangeListener;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.support.Predicate;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.StringUtils;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.component.ExpandedGridView;
import cn.m4399.operate.support.component.SimpleTextWatcher;

import java.util.ArrayList;
import java.util.List;

public class MoneyChannelInflater extends ChannelInflater {
    @Override
    public void bindView(final AbsActivity ui, final View view,
                         final ChannelChangeListener listener) {
        bindToolbar(ui, view).setTitle(getOrder().getRecharge().shortName);

        bindOrderInfo(view);
        bindUserName(view);
        bindCardInput(view);
        bindAmountGrid(view);
        bindCoupon(view);
    }

    @Override
    protected void bindOrderInfo(View view) {
        OrderModel order = getOrder();
        ((TextView) view.findViewById(getIdByName("m4399_pay_tv_payable_value")))
                .setText(String.valueOf(order.getPayable()));
        ((TextView) view.findViewById(getIdByName("m4399_pay_status_order_commodity")))
                .setText(order.getDiscountedPrice().getDisplayText());
    }

    protected final void bindCoupon(final View root) {
        View coupon = root.findViewById(getIdByName("m4399_pay_coupon_entry"));
        final TextView couponName = coupon.findViewById(getIdByName("m4399_pay_coupon_name"));

        if (getOrder().hasCoupon()) {
            coupon.setVisibility(View.VISIBLE);
            final Coupon couponInfo = getOrder().getCoupon();
            final Currency currency = getPayChannels().currency;

            // Shows the coupon quota next to its converted value; e.g. a quota of 10 with a
            // currencyRate of 10 renders 10 and 100 plus the currency name.
            couponName.setText(getFormattedString(getStringId("m4399_pay_coupon_equal_currency"),
                    couponInfo.quota, couponInfo.quota * currency.currencyRate, currency.currencyName));
        } else {
            coupon.setVisibility(View.GONE);
        }
    }

    protected final void bindCardInput(View root) {
        final TextView confirmButton = root.findViewById(getIdByName("m4399_pay_tv_confirm"));
        // Confirm starts disabled, and the watcher shared by both fields enables it once the
        // serial and code are both non-empty.
        confirmButton.setEnabled(false);
        final EditText serialInput = root.findViewById(getIdByName("m4399_pay_card_serial"));
        final EditText codeInput = root.findViewById(getIdByName("m4399_pay_card_code"));

        SimpleTextWatcher watcher = new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (StringUtils.isAllNotEmpty(new CharSequence[]{serialInput.getText(),
                        codeInput.getText()})) {
                    confirmButton.setEnabled(true);
                }
            }
        };
        serialInput.addTextChangedListener(watcher);
        codeInput.addTextChangedListener(watcher);
    }

    protected final void bindAmountGrid(final View root) {
        final List<Integer> amounts;
        final Order order = getOrder().origin;

        // Orders that allow excess payment offer the recharge's preset amounts; otherwise the only
        // choice is the order's own amount.
        if (order.supportExcess()) {
            amounts = getOrder().getRecharge().getHandyMoney();
        } else {
            amounts = new ArrayList<>();
            amounts.add(order.money());
        }

        ExpandedGridView amountGrid = root.findViewById(getIdByName("m4399_pay_handy_money_grid"));
        final CheckableListAdapter<Integer> adapter = new CheckableListAdapter<>(amountGrid, amounts,
                MoneyItemHolder.class, getLayoutId("m4399_pay_handy_money_item"));

        // The predicate accepts only amounts at least the order amount; e.g. an order of 30 with
        // presets 10, 30 and 50 accepts 30 and 50.
        adapter.setFilter(new Predicate<Integer>() {
            @Override
            public boolean test(Integer integer) {
                return integer >= order.money();
            }
        });
        amountGrid.setAdapter(adapter);
        amountGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                adapter.checkItem(i);

                // Assign the picked amount and pick the best coupon for it.
                OrderModel order = getOrder();
                // The tapped position indexes amounts directly, relying on the adapter keeping
                // that list's positions.
                order.setAssign(amounts.get(i));
                String lid = order.getChannelId();
                // Looked up again on every amount pick, after setAssign, using the order's current
                // channel id.
                String couponId = RechargeManager.getInstance().getBestCouponCode(lid);
                order.setCouponId(couponId);
                // Refresh coupon and order info.
                bindCoupon(root);
                bindOrderInfo(root);
            }
        });
        adapter.selectMatching(new Predicate<Integer>() {
            @Override
            public boolean test(Integer integer) {
                // Preselects the amount equal to the order's currently assigned amount.
                return getOrder().getAssign() == integer;
            }
        });
    }

    static class MoneyItemHolder extends ItemHolder {
        TextView amountView;

        @Override
        protected void bindViews(View container) {
            amountView = container.findViewById(getIdByName("m4399_item_view_container"));
        }

        protected void bindAmount(int idx, Integer amount) {
            // The label is the number followed by the localized yuan string.
            final String amountLabel = amount +
                    ResourceUtils.getString3(getStringId("m4399_ope_yuan"));
            amountView.setText(amountLabel);
        }

        @Override
        protected void bindItem(int idx, Object data) {
            bindAmount(idx, (Integer) data);
        }
    }
}

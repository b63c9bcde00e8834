/*
 * Shows the order records stored on the device as a list screen. The screen checks that the
 * recharge manager holds an order history, builds its layout and title from named resources, then
 * queries every stored record once in initViews. It hands those records to a CheckableListAdapter,
 * which fills one RecordHolder per row, and toggles the empty-state view by whether the query
 * returned any rows.
 */
package cn.m4399.operate.recharge.order.history;

import static cn.m4399.operate.support.ResourceUtils.getIdByName;

import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.CheckableListAdapter;
import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.ResourceUtils;

import java.util.Arrays;
import java.util.List;

/**
 * The user's orders kept on the device, newest first.
 */
public class HistoryFragment extends AbsFullScreenFragment {

    @Override
    protected boolean isReady() {
        // initViews dereferences getOrderHistory() without a null check of its own; this test
        // reports whether that value exists.
        return RechargeManager.getInstance().getOrderHistory() != null;
    }

    @Override
    protected int getLayoutId() {
        return ResourceUtils.getLayoutId("m4399_pay_history_fragment");
    }

    @Override
    protected String getDefaultTitle() {
        return ResourceUtils.findString("m4399_pay_history_title");
    }

    @Override
    protected void initViews() {
        initTitleBar();
        // One query per initViews call; Arrays.asList wraps the returned array in a fixed-size
        // list backed by it.
        List<OrderRecord> records = Arrays.asList(RechargeManager.getInstance().getOrderHistory().db.queryAll());
        ListView list = findView(getIdByName("m4399_pay_history_list"));
        list.setAdapter(new CheckableListAdapter<>(list, records, RecordHolder.class,
                ResourceUtils.getLayoutId("m4399_pay_history_item")));
        // Passes true only when the query returned no rows, so the empty-state view's visibility
        // follows an empty table.
        setVisibleOrGone(getIdByName("m4399_pay_history_empty"), records.isEmpty());
    }

    private static class RecordHolder extends ItemHolder<OrderRecord> {
        TextView commodityView;
        TextView moneyView;
        TextView timeView;
        TextView statusView;
        TextView payIdView;

        @Override
        protected void bindViews(View root) {
            commodityView = root.findViewById(getIdByName("m4399_pay_history_item_commodity"));
            moneyView = root.findViewById(getIdByName("m4399_pay_history_item_money"));
            timeView = root.findViewById(getIdByName("m4399_pay_history_item_time"));
            statusView = root.findViewById(getIdByName("m4399_pay_history_item_status"));
            payIdView = root.findViewById(getIdByName("m4399_pay_history_item_pid"));
        }

        @Override
        protected void bindItem(int position, OrderRecord record) {
            // Wraps the stored int status code so the row can take both its label and its text
            // color from it.
            PayStatus status = new PayStatus(record.status);
            // Puts spaces around every plus sign, so "A+B" becomes "A + B".
            commodityView.setText(record.commodity.replace("+", " + "));
            moneyView.setText(ResourceUtils.getFormattedString(
                    ResourceUtils.getStringId("m4399_pay_history_money_fmt"), record.payable));
            // createAt holds epoch milliseconds, which DateFormat.format renders in the device's
            // time zone, down to the minute.
            timeView.setText(DateFormat.format("yyyy-MM-dd HH:mm", record.createAt));
            statusView.setText(status.historyLabel);
            // status.color is a color resource id, resolved here to an ARGB value through
            // ContextCompat.
            statusView.setTextColor(ResourceUtils.getColor2(status.color));
            payIdView.setText(record.payId);
        }
    }
}

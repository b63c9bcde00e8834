/*
 * Builds the card-payment screen by running the money-channel binding and then adding a grid of
 * carrier choices. The carrier codes are the ids of the pay channels whose rank equals the current
 * recharge's rank. Tapping a cell checks it and stores its code as the order's channel id. On
 * bind, the cell whose code equals the current channel id is preselected. Each cell shows a
 * localized carrier name looked up from a code-to-string map.
 */
package cn.m4399.operate.recharge.channel.inflate;

import static cn.m4399.operate.support.ResourceUtils.getIdByName;
import static cn.m4399.operate.support.ResourceUtils.getLayoutId;
import static cn.m4399.operate.support.ResourceUtils.getStringId;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.CheckableListAdapter;
import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.PayChannel;
import cn.m4399.operate.recharge.channel.ChannelChangeListener;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Predicate;
import cn.m4399.operate.support.app.AbsActivity;

import java.util.ArrayList;
import java.util.List;

public class CardChannelInflater extends MoneyChannelInflater {
    /**
     * Maps carrier codes to their display string resources; bindCarrier falls back to the DianXin
     * string for any code that is not in the map.
     */
    private static final ChainedMap<String, Integer> carrierNames = new ChainedMap<String, Integer>()
            .chain("161", getStringId("m4399_pay_card_YiDong"))
            .chain("162", getStringId("m4399_pay_card_LianTong"))
            .chain("163", getStringId("m4399_pay_card_DianXin"));

    private void bindCardGrid(final View root) {
        GridView grid = root.findViewById(getIdByName("m4399_pay_card_grid"));
        final List<String> carriers = getCarrierCodes();
        final CheckableListAdapter adapter = new CheckableListAdapter<>(
                grid, carriers, CardItemHolder.class,
                getLayoutId("m4399_pay_card_item"));

        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                adapter.checkItem(i);
                // The grid position indexes the same carriers list the adapter was built from, so
                // this lookup relies on the adapter keeping that list's order.
                getOrder().setChannelId(carriers.get(i));
            }
        });
        // TextUtils.equals treats two nulls as equal, so a null channel id matches only a null
        // code.
        adapter.selectMatching(new Predicate<String>() {
            @Override
            public boolean test(String s) {
                return TextUtils.equals(s, getOrder().getChannelId());
            }
        });
    }

    private List<String> getCarrierCodes() {
        // Keeps ids in channel-list order; e.g. for a recharge of rank 2 and channels ranked 1, 2,
        // 2, only the last two ids are returned.
        int origin = getOrder().getRecharge().rank;
        List<String> carriers = new ArrayList<>();
        for (PayChannel pay : getPayChannels().getChannels()) {
            if (pay.rank == origin) {
                carriers.add(pay.id);
            }
        }
        return carriers;
    }

    @Override
    public void bindView(AbsActivity ui, View view, ChannelChangeListener listener) {
        // The inherited money-channel binding (toolbar, order info, inputs, amounts, coupon) runs
        // first, and the carrier grid is bound afterwards on the same root view.
        super.bindView(ui, view, listener);
        bindCardGrid(view);
    }

    static class CardItemHolder extends ItemHolder {
        TextView nameView;

        @Override
        protected void bindViews(View container) {
            nameView = container.findViewById(getIdByName("m4399_pay_card_name"));
        }

        protected void bindCarrier(int idx, String code) {
            // An unknown code shows the DianXin name rather than leaving the cell blank.
            final int name = carrierNames.opt(code, getStringId("m4399_pay_card_DianXin"));
            nameView.setText(name);
        }

        @Override
        protected void bindItem(int idx, Object data) {
            bindCarrier(idx, (String) data);
        }
    }
}

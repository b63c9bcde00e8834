/*
 * Builds the payment help screen: a navigation bar whose back button leaves and whose tool button
 * opens the order history, a list of pay channels from the current pay info, and two contact rows.
 * All data comes from RechargeManager when initViews runs, so getPayInfo() must already return a
 * value. The phone row shows HelpPhone's formatted number and dials on tap. The qq row copies its
 * own displayed text to the clipboard and confirms with a toast.
 */
package cn.m4399.operate.recharge.help;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.PayChannel;
import cn.m4399.operate.CheckableListAdapter;
import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.order.history.HistoryFragment;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.StringUtils;
import cn.m4399.operate.support.app.NavigationBar;

import java.util.List;

public class HelpFragment extends AbsFullScreenFragment {

    @Override
    protected int getLayoutId() {
        return ResourceUtils.getLayoutId("m4399_pay_help_fragment");
    }

    @Override
    protected void initViews() {
        // Title bar
        NavigationBar navigationBar = new NavigationBar(findView(ResourceUtils.getIdByName("m4399_navigation_bar")));
        // The setters chain on the same bar, and the tool button is built from its own layout.
        navigationBar.setTitle(ResourceUtils.getStringId("m4399_pay_help_fragment_title"))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goBack();
                    }
                })
                .setToolListener(ResourceUtils.getLayoutId("m4399_pay_status_fragment_abnormal_tools"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showFragment(new HistoryFragment(), true);
                            }
                        });

        // Channels are read from the pay info at view setup; a null pay info fails here.
        List<PayChannel> payChannels = RechargeManager.getInstance().getPayInfo().getChannels();
        ListView channelList = (ListView) findView(ResourceUtils.getIdByName("m4399_pay_help_channel_list"));
        // Rows use ChannelItemHolder with the channel item layout; the holder casts each item to
        // PayChannel, so payChannels must hold only PayChannel objects.
        channelList.setAdapter(new CheckableListAdapter<>(channelList, payChannels, ChannelItemHolder.class,
                ResourceUtils.getLayoutId("m4399_pay_help_channel_item")));

        ((TextView) findView(ResourceUtils.getIdByName("m4399_pay_help_tel"))).setText(HelpPhone.getServiceTel());
        // The row shows the number with commas swapped for forwarding tips, but dialing reads the
        // raw number, so the tip text never reaches the dialer.
        setOnClick(ResourceUtils.getIdByName("m4399_pay_help_tel"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpPhone.dialTel(getActivity());
            }
        });

        // Final so the listener can read the view's text when clicked.
        final TextView qqView = (TextView) findView(ResourceUtils.getIdByName("m4399_pay_help_qq"));
        qqView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies whatever the view shows at click time; nothing in this fragment sets that
                // text.
                StringUtils.copyToClipboard(qqView.getText().toString());
                ActivityUtils.showToastRes(ResourceUtils.getStringId("m4399_ope_copy_qq_success"));
            }
        });
    }

    /**
     * Binds a pay channel's name and intro to a list item.
     */
    private static class ChannelItemHolder extends ItemHolder {
        /**
         * Set by bindViews, which must run before bindItem writes to both views.
         */
        TextView nameView;
        TextView contentView;

        @Override
        protected void bindViews(View itemView) {
            nameView = (TextView) itemView.findViewById(ResourceUtils.getIdByName("m4399_pay_help_item_name"));
            contentView = (TextView) itemView.findViewById(ResourceUtils.getIdByName("m4399_rec_help_item_content"));
        }

        /**
         * Typed overload that the Object version delegates to; it shows shortName and intro.
         */
        protected void bindItem(int position, PayChannel channel) {
            nameView.setText(channel.shortName);
            contentView.setText(channel.intro);
        }

        @Override
        protected void bindItem(int position, Object itemData) {
            bindItem(position, (PayChannel) itemData);
        }
    }
}

/*
 * Reacts to taps in a channel selector's rank list. Ranks without a supported leaf are ignored. A
 * rank whose first leaf is "0" triggers a balance request while the balance is still -1. Any other
 * rank is passed to the selector's onChannelSelected.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.view.View;
import android.widget.AdapterView;

class ChannelClickListener implements AdapterView.OnItemClickListener {
    final ChannelSelector channelSelector;

    ChannelClickListener(ChannelSelector channelSelector) {
        this.channelSelector = channelSelector;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (!channelSelector.channels.get(i).hasSupportedLeaf()) {
            return;
        }

        // Youbi balance still unknown: request it first.
        if (channelSelector.channels.get(i).firstLeaf().equals("0") &&
                ChannelSelector.getRechargeManager().getBalance() == -1) {
            // This path does not select the channel; on success the callback only rebuilds the
            // selector's list, so the user must tap again.
            ChannelSelector.getRechargeManager()
                    .requestBalance(new BalanceCheckCallback(this));
        } else {
            channelSelector.onChannelSelected(channelSelector.channels.get(i));
        }
    }
}

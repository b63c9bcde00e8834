/*
 * Handles clicks in the channel chip group. The selector entry opens ChannelSelectorDialog over
 * the chooser's overflow channels, and any other chip switches the order to the rank at the
 * clicked position through the inflater. The inflater, activity, chooser, group, root view and
 * change listener are kept as fields so the dialog can reach them too.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.recharge.channel.ChannelChangeListener;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.AbsDialog;

class ChannelChipClickListener implements ChipGroup.OnChipClickListener {
    final ChannelInflater2 inflater;
    final Activity activity;
    final ChannelInflater2.ChannelChooser chooser;
    final ChipGroup group;
    final View contentView;
    final ChannelChangeListener changeListener;

    ChannelChipClickListener(ChannelInflater2 inflater, Activity activity,
                             ChannelInflater2.ChannelChooser chooser, ChipGroup group, View contentView, ChannelChangeListener changeListener) {
        this.inflater = inflater;
        this.activity = activity;
        this.chooser = chooser;
        this.group = group;
        this.contentView = contentView;
        this.changeListener = changeListener;
    }

    @Override
    public void onChipClick(ChipGroup view, View v, int position) {
        // Was the entry for channel selector clicked?
        if (v.getId() == ResourceUtils.getIdByName("m4399_pay_chip_select_entry")) {
            final AbsDialog channelDialog = new ChannelSelectorDialog(this, activity, chooser.getOverflowChannels());
            channelDialog.show();
        } else {
            // The position indexes getDisplayChannels(), which puts any overflow selection as its
            // last entry, so positions line up with the chips that bindChips bound from the same
            // list.
            final ChannelRank selection = chooser.getDisplayChannels().get(position);
            inflater.onChannelSelected(activity, contentView, selection, changeListener);
        }
    }
}

/*
 * Runs the overflow channel picker opened from the chip group. Picking a channel not already on
 * the order may add a chip and always reaches inflater.onChannelSelected. The dialog then closes.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.app.Activity;

import java.util.List;

class ChannelSelectorDialog extends ChannelSelector {
    final ChannelChipClickListener clickListener;

    ChannelSelectorDialog(ChannelChipClickListener listener, Activity activity, List<ChannelRank> channels) {
        super(activity, channels);

        clickListener = listener;
    }

    @Override
    protected void onChannelSelected(ChannelRank selection) {
        // A rank whose leaves include the order's current channel changes nothing; the dialog is
        // only dismissed.
        if (!selection.hasLeaf(clickListener.inflater.getOrder().getChannelId())) {
            // Try to add selection as a display-able chip if possible.
            if (clickListener.chooser.selectChannel(selection)) {
                clickListener.group.addChip(selection);
            }
            // Update selection strategies anyway.
            clickListener.inflater.onChannelSelected(clickListener.activity,
                    clickListener.contentView, selection, clickListener.changeListener);
        }
        dismiss();
    }
}

/*
 * Picks and builds the channel model for a channel id at one of two levels, entry and channel. Two
 * static tables map ids to model classes. createModel instantiates the matching class and loads it
 * with the id. The model's constructor chain sets the layout, inflater, confirm text and confirm
 * action. Channels 222 and 160 to 163 use ChannelStepModel at entry level, whose confirm action
 * opens a second ChannelFragment at channel level. That fragment gets a card model from the second
 * table.
 */
package cn.m4399.operate.recharge.channel;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import cn.m4399.operate.ChannelModel;
import cn.m4399.operate.OrderModel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.channel.inflate.CardChannelInflater;
import cn.m4399.operate.recharge.channel.inflate.ChannelInflater2;
import cn.m4399.operate.recharge.channel.inflate.MoneyChannelInflater;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.ClassInstances;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.SimpleTextWatcher;

/**
 * Provide channel model for all recharge channels.
 *
 * Different abstractions of channels, Just like navigation pages.
 */
public class ChmodFactory {

    /**
     * Entry level is also the default read by AbsPayFragment when its arguments carry no level.
     */
    public static final int LEVEL_ENTRY = 0;
    public static final int LEVEL_CHANNEL = 1;

    /**
     * Entry-level models by channel id. An id that is not listed here has no entry model, so the
     * fragment is not ready for it.
     */
    private static final ChannelModelAlias entryModels = new ChannelModelAlias()
            .chain("0", EntryModel.class)
            .chain("39", EntryModel.class)
            .chain("54", EntryModel.class)
            .chain("55", EntryModel.class)
            .chain("77", EntryModel.class)
            .chain("126", EntryModel.class)
            .chain("136", EntryModel.class)
            .chain("222", ChannelStepModel.class)
            .chain("160", ChannelStepModel.class)
            .chain("161", ChannelStepModel.class)
            .chain("162", ChannelStepModel.class)
            .chain("163", ChannelStepModel.class);

    /**
     * Only these five ids have a channel-level model. For example, id "0" with LEVEL_CHANNEL finds
     * nothing in this table.
     */
    private static final ChannelModelAlias channelModels = new ChannelModelAlias()
            .chain("222", CardModel.class)
            .chain("160", CardModel.class)
            .chain("161", MaintainedCardModel.class)
            .chain("162", MaintainedCardModel.class)
            .chain("163", MaintainedCardModel.class);

    /**
     * Create channel model for each level, which aliased with OrderModel.
     *
     * @param channelId target recharging channel.
     * @param level     Channel level; any value other than LEVEL_ENTRY selects the channel level.
     * @return The channel model, or null if the channel has none at this level.
     * @see ChannelModel
     */
    @Nullable
    public ChannelModel createModel(String channelId, int level) {
        // Any level other than 0 uses the channel table, so for example level 5 acts like
        // LEVEL_CHANNEL.
        ChannelModelAlias models = level == LEVEL_ENTRY ? entryModels : channelModels;
        // Looks up the class for the id in the chosen table, passing null as the fallback to opt,
        // and instantiates it.
        ChannelModel channel = (ChannelModel) ClassInstances.newInstance((Class) models.opt(channelId, null));

        // Only a model that was created is loaded with its channel id before it is returned.
        if (channel != null) {
            channel.loadChannel(channelId);
        }

        return channel;
    }

    /**
     * Overrides chain to return this subtype, so the static tables above can be built in one
     * chained expression.
     */
    private static class ChannelModelAlias extends ChainedMap<String, Class<? extends ChannelModel>> {

        @Override
        public ChannelModelAlias chain(String channelId, Class<? extends ChannelModel> channelModelClass) {
            super.chain(channelId, channelModelClass);
            return this;
        }
    }

    /**
     * Base of every model here. Subclass constructors run after this one and overwrite only some
     * fields, and the rest are inherited. For example, CardModel keeps the confirm text set here,
     * and ChannelStepModel keeps this layout and inflater.
     */
    private static class EntryModel extends ChannelModel {

        public EntryModel() {
            layoutId = ResourceUtils.getLayoutId("m4399_pay_entry_fragment");
            inflator = new ChannelInflater2();
            confirmText = ResourceUtils.getStringId("m4399_pay_confirm");
            confirmAction = new ChannelConfirmAction() {
                @Override
                public void performConfirm(AbsActivity activity, View root, OrderModel order, ResultCallback<PayStatus> callback) {
                    startPay(activity, order, callback);
                }
            };
        }

        /**
         * Does nothing when checkBrokenState reports a broken state. Otherwise it hands the order
         * and callback to the channel's pay implementation.
         */
        protected void startPay(FragmentActivity activity, OrderModel payInfo, ResultCallback<PayStatus> callback) {
            if (RechargeManager.getInstance().checkBrokenState(activity)) {
                return;
            }
            payImpl.pay(activity, payInfo, callback);
        }
    }

    /**
     * Channel paid by entering the serial and code of a recharge card.
     */
    static class CardModel extends EntryModel {

        /**
         * False on creation. WarningConfirmListener sets it to true, and editing the card serial
         * sets it back to false.
         */
        boolean confirmed;

        public CardModel() {
            layoutId = ResourceUtils.getLayoutId("m4399_pay_card_fragment");
            inflator = new MoneyChannelInflater();
            confirmAction = new CardConfirmHandler(this);
        }

        final void confirmCard(AbsActivity activity, View root, OrderModel payInfo, ResultCallback<PayStatus> callback) {

            EditText cardSerial = (EditText) root.findViewById(ResourceUtils.getIdByName("m4399_pay_card_serial"));
            // After a confirmed payment, editing the serial clears the flag, so the next click
            // warns again for the new card.
            cardSerial.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    confirmed = false;
                }
            });
            // The serial and code are read from the views at click time and attached to the order
            // under these keys before paying.
            payInfo.putExtra("kastr", cardSerial.getText());// Card serial
            payInfo.putExtra("kapwd", ((EditText) root.findViewById(ResourceUtils.getIdByName("m4399_pay_card_code"))).getText());// Card code.

            super.startPay(activity, payInfo, callback);
        }
    }

    /**
     * Aka. maintained channel.
     */
    private static class MaintainedCardModel extends CardModel {

        /**
         * Replaces the CardConfirmHandler set by the CardModel constructor, so this channel never
         * shows the card warning and never reads the confirmed flag.
         */
        public MaintainedCardModel() {
            layoutId = ResourceUtils.getLayoutId("m4399_pay_card_fragment_plural");
            inflator = new CardChannelInflater();
            confirmAction = new ChannelModel.ChannelConfirmAction() {
                @Override
                public void performConfirm(AbsActivity activity, View root, OrderModel order, ResultCallback<PayStatus> callback) {
                    // While the recharge is in maintenance, this shows its maintenance message in
                    // a dialog and returns without paying.
                    if (order.getRecharge().inMaintenance) {
                        AbsDialog dialog = new ConfirmDialog(activity,
                                new AbsDialog.Params()
                                        .setTitleRes(ResourceUtils.getStringId("m4399_pay_card_phone_state_maintained"))
                                        .setNegativeButton(
                                                ResourceUtils.getStringId("m4399_action_confirm"),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }),
                                order.getRecharge().maintenanceMessage);
                        dialog.show();
                        return;
                    }
                    // Calls confirmCard directly when there is no maintenance.
                    MaintainedCardModel.this.confirmCard(activity, root, order, callback);
                }
            };
        }
    }

    /**
     * Entry that leads to a second, channel-level page.
     */
    private static class ChannelStepModel extends EntryModel {

        /**
         * Keeps the entry layout and inflater but labels the button as the next step.
         */
        public ChannelStepModel() {
            confirmText = ResourceUtils.getStringId("m4399_pay_next_step");
            confirmAction = new ChannelConfirmAction() {
                @Override
                public void performConfirm(AbsActivity activity, View root, OrderModel order, ResultCallback<PayStatus> callback) {
                    // The level argument makes the new fragment's isReady build the model from the
                    // channel table, for example MaintainedCardModel for id 161.
                    Bundle args = new Bundle();
                    args.putInt(AbsPayFragment.KEY_FRAGMENT_LEVEL, LEVEL_CHANNEL);
                    AbsFragment fragment = AbsFragment.create(ChannelFragment.class, args);
                    // If the fragment cannot be created, the recharge fails with an error message
                    // instead of staying on this page.
                    if (fragment == null) {
                        RechargeManager.getInstance().failRecharge(activity,
                                ResourceUtils.getStringId("m4399_pay_channel_create_error"));
                    } else {
                        activity.showFragment(fragment, true);
                    }
                }
            };
        }

    }
}

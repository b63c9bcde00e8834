/*
 * Card channels ask for confirmation once before paying. performConfirm reads the card model's
 * confirmed flag. If the flag is false, it shows a warning dialog whose continue button, a
 * WarningConfirmListener, sets the flag and runs CardModel.confirmCard. If the flag is already
 * true, it goes to confirmCard directly. The flag stays set until the card serial is edited.
 */
package cn.m4399.operate.recharge.channel;

import android.content.DialogInterface;
import android.view.View;

import cn.m4399.operate.ChannelModel;
import cn.m4399.operate.OrderModel;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

class CardConfirmHandler implements ChannelModel.ChannelConfirmAction {

    /**
     * The card model whose confirmed flag decides the path in performConfirm.
     * WarningConfirmListener reaches the same model through this field to set the flag.
     */
    final ChmodFactory.CardModel model;

    CardConfirmHandler(ChmodFactory.CardModel model) {
        this.model = model;
    }

    /**
     * Asks the user to confirm before paying by card.
     */
    private void showWarning(AbsActivity activity, View root, OrderModel payInfo, ResultCallback<PayStatus> callback) {
        // Cancel only closes the dialog and leaves confirmed false, so the next click on the
        // confirm button shows this warning again.
        AbsDialog confirm = new ConfirmDialog(activity,
                new AbsDialog.Params()
                        .setTitleRes(ResourceUtils.getStringId("m4399_ope_warning"))
                        .setNegativeButton(
                                ResourceUtils.getStringId("m4399_action_cancel"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .setPositiveButton(
                                ResourceUtils.getStringId("m4399_action_goon"),
                                new WarningConfirmListener(this, activity, root, payInfo, callback)
                        ),
                ResourceUtils.getStringId("m4399_pay_card_confirm_message"));

        confirm.show();
    }

    @Override
    public void performConfirm(AbsActivity activity, View root, OrderModel order, ResultCallback<PayStatus> callback) {
        // A card model starts with confirmed false, so its first click always shows the warning.
        if (!model.confirmed) {
            showWarning(activity, root, order, callback);
        } else {
            model.confirmCard(activity, root, order, callback);
        }
    }
}

package cn.m4399.operate;

import android.view.View;

import cn.m4399.operate.recharge.channel.inflate.ChannelInflater;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;

/**
 * One page of a pay channel: its layout, the inflater that binds it, the confirm button's text and
 * action, and the channel's pay implementation. Subclasses set the fields in their constructors.
 */
public abstract class ChannelModel {

    /**
     * What the confirm button of the page does.
     */
    public interface ChannelConfirmAction {
        void performConfirm(AbsActivity activity, View root, OrderModel order, ResultCallback<PayStatus> callback);
    }

    /**
     * Fields stay 0 or null until a subclass constructor sets them.
     */
    protected int layoutId;
    protected ChannelInflater inflator;
    protected int confirmText;
    protected ChannelConfirmAction confirmAction;
    protected PayChannel2 payImpl;

    public void loadChannel(String channelId) {
        // Until this is called payImpl is null; each call replaces it.
        payImpl = PayChannel2.forType(channelId);
    }

    public int getLayoutId() {
        return layoutId;
    }

    public ChannelInflater getInflator() {
        return inflator;
    }

    public int getConfirmText() {
        return confirmText;
    }

    public ChannelConfirmAction getConfirmAction() {
        return confirmAction;
    }

    public PayChannel2 getPayImpl() {
        return payImpl;
    }
}

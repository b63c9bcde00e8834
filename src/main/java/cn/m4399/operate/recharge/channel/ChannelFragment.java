package cn.m4399.operate.recharge.channel;

import android.widget.TextView;

import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.AbsActivity;

/**
 * Fragment showing the page of a recharge channel and its confirm button.
 */

public class ChannelFragment extends AbsPayFragment implements ChannelChangeListener {


    @Override
    protected int getLayoutId() {
        // The layout comes from the channel model chosen in isReady, so isReady must have
        // succeeded before the view is built.
        return super.channel.getLayoutId();
    }

    @Override
    protected void initViews() {
        AbsActivity activity = (AbsActivity) getActivity();
        super.channel.getInflator().bindView(activity, rootView, this);
        setupConfirmButton();
    }

    @Override
    public void onChannelChanged(String channelId) {
        // Rebuilds the entry model from the order's channel id; the channelId argument is not
        // used.
        super.channel = new ChmodFactory().createModel(super.payInfo.getChannelId(), ChmodFactory.LEVEL_ENTRY);
        // The confirm text and action may differ between models, so the button is rebound.
        setupConfirmButton();
    }

    protected void setupConfirmButton() {
        TextView confirm = (TextView) findView(ResourceUtils.getIdByName("m4399_pay_tv_confirm"));
        confirm.setText(super.channel.getConfirmText());
        // A new listener per call also resets the debounce clock.
        confirm.setOnClickListener(new DebouncedClickListener(this));
    }

}

/*
 * Handles the result of a balance request started by a tap on a channel rank. On success the
 * owning selector runs initView again to rebuild its list; on failure a captcha dialog is opened
 * on the selector's owner activity.
 */
package cn.m4399.operate.recharge.channel.inflate;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class BalanceCheckCallback implements ResultCallback<Double> {
    final ChannelClickListener channelClickListener;

    BalanceCheckCallback(ChannelClickListener listener) {
        channelClickListener = listener;
    }

    @Override
    public void onResult(AlResult<Double> result) {
        if (result.success()) {
            channelClickListener.channelSelector.initView();
        } else {
            new CaptchaDialog(this, channelClickListener.channelSelector.getOwnerActivity()).show();
        }
    }
}

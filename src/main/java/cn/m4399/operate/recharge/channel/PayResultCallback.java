/*
 * Passes a payment result from a confirm action back to the fragment that owns the clicked button,
 * which then opens the inquiry or status page.
 */
package cn.m4399.operate.recharge.channel;

import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

/**
 * Forwards the pay result to the fragment.
 */
class PayResultCallback implements ResultCallback<PayStatus> {
    /**
     * The fragment is reached through the click listener that created this callback.
     */
    final DebouncedClickListener listener;

    PayResultCallback(DebouncedClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(AlResult<PayStatus> result) {
        ((AbsPayFragment) listener.fragment).onPayResult(result);
    }
}

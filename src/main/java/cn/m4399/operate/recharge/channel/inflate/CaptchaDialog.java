/*
 * Captcha dialog opened on the owner activity when a balance request fails, keeping a reference to
 * the balance callback that opened it.
 */
package cn.m4399.operate.recharge.channel.inflate;

import android.app.Activity;

import cn.m4399.operate.recharge.order.post.OrderCaptcha;

class CaptchaDialog extends OrderCaptcha {
    final BalanceCheckCallback balanceCheckCallback;

    CaptchaDialog(BalanceCheckCallback callback, Activity ownerActivity) {
        super(ownerActivity);
        balanceCheckCallback = callback;
    }

    @Override
    protected void onCaptchaResult(int result) {
    }
}

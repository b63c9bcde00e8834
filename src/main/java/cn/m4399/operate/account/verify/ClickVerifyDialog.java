package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.ResultCallback;

/**
 * Click captcha (click-get.html): the user clicks the asked points on the page; answered as the
 * web captcha is.
 */
class ClickVerifyDialog extends CaptchaVerifyDialog {
    /**
     * Adds nothing to CaptchaVerifyDialog; the page, answer and load errors are handled the same
     * way.
     */
    ClickVerifyDialog(@NonNull Activity activity, String url, ResultCallback<ChainedMap<String, String>> callback) {
        super(activity, url, callback);
    }
}

package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.ResultCallback;

import org.json.JSONObject;

/**
 * Captcha of the anti-fraud service: answered as the web captcha is, with the test group id
 * (ab_id) the server gave added to the answer.
 */
class SmVerifyDialog extends CaptchaVerifyDialog {
    private final String abId;

    SmVerifyDialog(@NonNull Activity activity, String url, String abId, ResultCallback<ChainedMap<String, String>> callback) {
        super(activity, url, callback);
        this.abId = abId;
    }

    @Override
    ChainedMap<String, String> toAnswer(JSONObject answer) {
        // The ab_id goes with every answer; a load error result carries none.
        return super.toAnswer(answer).chain("ab_id", abId);
    }
}

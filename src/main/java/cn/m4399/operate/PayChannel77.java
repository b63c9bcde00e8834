package cn.m4399.operate;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;

import org.json.JSONObject;

/**
 * Channel 77: the order's pay URL is handed to the app that takes it; when the user comes back the
 * server is asked whether the order was paid.
 */
class PayChannel77 extends PayChannel2 {

    @Override
    protected void startPay(FragmentActivity activity, JSONObject data, ResultCallback<PayStatus> callback) {
        // When no app takes the URL, startActivity throws and the callback gets code 3 instead.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.optString("url"))));
            // Set only once the app has started; the callback is not called here, the later
            // inquiry gives the result.
            mLaunchTime = System.currentTimeMillis();
            mNeedInquiry = true;
            recordStatus(2);
            dismissProgress();
        } catch (Exception e) {
            callback.onResult(toStatus(new AlResult<Void>(3, false,
                    ResourceUtils.getStringId("m4399_pay_impl_web_pay_failed"))));
        }
    }
}

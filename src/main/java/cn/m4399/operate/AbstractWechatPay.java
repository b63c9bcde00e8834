/*
 * Base for payment channels that hand a prepay URL to an external app through a view intent
 * limited to one package. checkParam gates the pay flow on that app being installed. launchWechat
 * starts the app, then records the launch flag, the launch time and a status. On any failure it
 * instead sends a failure result to the caller's callback and reports the error. Subclasses decide
 * how the prepay URL is obtained.
 */
package cn.m4399.operate;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.OperateSdk;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;

public abstract class AbstractWechatPay extends PayChannel2 {
    /**
     * Prefix that subclasses use to recognise URLs meant for the app; WechatWebPay's interceptor
     * matches any URL containing it.
     */
    protected static final String SCHEME = "weixin://";
    /**
     * Becomes true only after a successful launch and is never reset in this class.
     */
    protected boolean launched;

    /**
     * The activity must still be live, since both startActivity and overridePendingTransition run
     * on it. The callback is only called here on failure.
     */
    protected final void launchWechat(FragmentActivity activity, String wechatPrepayUrl, ResultCallback<PayStatus> callback) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            // Because the package is fixed, an intent that no app in that package can handle
            // throws, which leads to the catch instead of a chooser.
            intent.setPackage("com.tencent.mm");
            intent.setData(Uri.parse(wechatPrepayUrl));
            activity.startActivity(intent);
            OperateSdk.Options opts = OperateSdk.getOptions();
            activity.overridePendingTransition(opts.enterAnim, opts.exitAnim);

            // Set only after startActivity returns, so launched and mLaunchTime never mark an order
            // whose app launch threw.
            launched = true;
            mLaunchTime = System.currentTimeMillis();
            recordStatus(2);
        } catch (Exception ignore) {
            // Failure result with code 3 and a localized launch-failure message, converted through
            // toStatus.
            callback.onResult(
                    toStatus(
                            new AlResult<>(
                                    3,
                                    false,
                                    ResourceUtils.getStringId("m4399_pay_impl_wechat_error_launch_wechat")
                            )
                    )
            );
            reportError(ignore, intent, "pay.third.wechat.launch_app");
        }
    }

    @Override
    protected AlResult<Void> checkParam(String channelId) {
        // Returns AlResult.OK when the app is installed, otherwise a code 3 failure with the
        // not-installed message; channelId is not consulted.
        AlResult result = PackageUtils.isWeChatInstalled() ? AlResult.OK : new AlResult<>(
                3, false,
                ResourceUtils.getStringId("m4399_pay_impl_wechat_error_not_installed"));
        return result;
    }
}

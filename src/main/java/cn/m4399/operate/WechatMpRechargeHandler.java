package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.recharge.status.WechatMpFragment;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.StringUtils;
import cn.m4399.operate.support.app.AbsActivity;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

class WechatMpRechargeHandler extends AbstractWechatPay {

    @Override
    protected void startPay(final FragmentActivity activity, final JSONObject data,
                            ResultCallback<PayStatus> callback) {

        // Built once and reused by both branches when their arguments fail validation.
        final AlResult<PayStatus> failed = new AlResult<>(3, false,
                ResourceUtils.getStringId("m4399_pay_status_failed_details_e_data"));

        final MpArgs mp = new MpArgs(data);

        if (mp.useOpenSdk) {
            // 1.使用微信 open sdk 调起小程序
            if (mp.hasOpenSdkArgs()) {
                Logger.debug("[recharge] recharge use OpenSDK....");
                launchMiniProgram(activity, mp);

                // The callback is not called on this path; the processing page takes over instead.
                showProcessingPage(activity);
            } else {
                // 参数错误
                callback.onResult(failed);
            }
        } else {
            // 2.使用 scheme
            if (mp.hasScheme()) {
                Logger.debug("[recharge] recharge use scheme ....");

                // Unlike the SDK path, the scheme path passes the callback on to launchWechat.
                launchWechat(activity, mp.scheme, callback);
                showProcessingPage(activity);
            } else {
                // 参数错误
                callback.onResult(failed);
            }
        }
    }

    /**
     * The return value of sendReq is ignored, so a failed launch still leads to the processing
     * page.
     */
    void launchMiniProgram(Activity activity, MpArgs mp) {
        Logger.debugFormat("****** %s", mp);

        // 使用 open sdk 调起小程序
        IWXAPI api = WXAPIFactory.createWXAPI(activity, mp.appId);

        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();

        req.userName = mp.ghId;
        req.path = mp.path;
        req.miniprogramType = mp.env; // 0 正式版; 1 开发版; 2 体验版

        api.sendReq(req);
    }

    /**
     * Updates the status object from getStatus before the fragment is shown; a non-AbsActivity
     * activity throws ClassCastException here.
     */
    private void showProcessingPage(FragmentActivity activity) {
        // 显示处理中页面
        getStatus().withCode(2).withDetailsRes(ResourceUtils.getStringId("m4399_pay_status_processing_details"));

        ((AbsActivity) activity).showFragment(new WechatMpFragment(), false);
    }

    private static class MpArgs {
        final boolean useOpenSdk;
        String scheme;
        String path;
        String appId;
        String ghId;
        int env;

        MpArgs(JSONObject data) {
            // A missing flag reads as 0, which selects the scheme route.
            useOpenSdk = (data.optInt("is_client_jump") == 1);

            if (useOpenSdk) {
                appId = data.optString("client_appid");
                ghId = data.optString("gn_appid");
                path = data.optString("url");

                // Maps the server's text to the SDK's mini program type: "develop" becomes 1 and
                // "trial" becomes 2. "release", the default "0" and any unknown value become 0.
                String envRaw = data.optString("env_version", "0");
                if (envRaw.equals("release")) {
                    env = 0;
                } else if (envRaw.equals("develop")) {
                    env = 1;
                } else if (envRaw.equals("trial")) {
                    env = 2;
                } else {
                    env = 0;
                }
            } else {
                // Only the scheme is set on this route; the SDK fields stay null, and env stays 0.
                scheme = data.optString("url", "");
            }
        }

        /**
         * All three values must be non-empty for the SDK route to proceed.
         */
        boolean hasOpenSdkArgs() {
            return StringUtils.isAllNotEmpty(appId, ghId, path);
        }

        boolean hasScheme() {
            return null != scheme && scheme.startsWith("weixin://");
        }

        @NonNull
        @Override
        public String toString() {
            return "MpArgs{" +
                    "useOpenSDK=" + useOpenSdk +
                    ", scheme='" + scheme + '\'' +
                    ", path='" + path + '\'' +
                    ", appId='" + appId + '\'' +
                    ", ghId='" + ghId + '\'' +
                    ", env=" + env +
                    '}';
        }
    }
}

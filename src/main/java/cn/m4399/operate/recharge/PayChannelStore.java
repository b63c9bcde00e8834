/*
 * Keeps two values in Preferences: the pay channel used last and a summary of which WeChat
 * channels, "54" and "55", the pay config offered last time. logChannelState compares both stored
 * values with the current config and clears the remembered channel in two cases. It then
 * overwrites the summary with the current config, so the next comparison runs against this one.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.PayConfig;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.support.Logger;

public class PayChannelStore {
    private static final String latestChannelKey = "PayPref.KEY_LATEST_CHANNEL";
    private static final String wechatChannelKey = "GiabPref.KEY_WECHAT_CHANNEL";

    public static String getLatestChannel(String defaultChannel) {
        return Preferences.getString(latestChannelKey, defaultChannel);
    }

    public static void saveLatestChannel(String channel) {
        Logger.debugFormat("--- save channel: %s", channel);
        Preferences.putString4(latestChannelKey, channel);
    }

    public static void logChannelState(PayConfig payConfig) {
        // 上一次请求支付时使用的渠道
        String memoChannel = getLatestChannel("");
        // 上一次支持的微信渠道
        String prevWechat = getWechatChannel();
        // 当前对默认微信渠道的支持，及对分面额微信（h5/小程序支付）渠道的支持
        boolean hasWechatH5 = payConfig.findChannel("54") != null;
        boolean hasWechatMp = payConfig.findChannel("55") != null;

        // 调试日志输出
        Logger.debugFormat("### memoChannel: %s prevWechat: %s, hasWechatH5: %s, hasWechatMp: %s",
                memoChannel, prevWechat, hasWechatH5, hasWechatMp);

        // Example: last channel "54", earlier only "54" offered, now both "54" and "55" offered,
        // so the remembered channel is cleared.
        if ("54".equals(memoChannel) && "54".equals(prevWechat)
                && hasWechatH5 && hasWechatMp) {
            saveLatestChannel("");
        }
        // 清空上次使用的渠道
        if ("54".equals(memoChannel) && "5455".equals(prevWechat)
                && hasWechatH5 && !hasWechatMp) {
            // Example: last channel "54", earlier both offered ("5455"), now only "54", so the
            // remembered channel is also cleared.
            saveLatestChannel("");
        }

        // 保存当前微信渠道配置情况
        saveWechatChannel(hasWechatH5, hasWechatMp);

        Logger.debugFormat("*** currChannel: %s currWechat: %s",
                getLatestChannel(""), getWechatChannel());
    }

    private static String getWechatChannel() {
        return Preferences.getString(wechatChannelKey, "");
    }

    /**
     * Encodes the two flags as "5455", "54", "55", or "" when neither channel is offered.
     */
    private static void saveWechatChannel(boolean h5Supported, boolean mpSupported) {
        String channel = "";
        if (h5Supported && mpSupported) {
            channel = "5455";
        } else if (h5Supported) {
            channel = "54";
        } else if (mpSupported) {
            channel = "55";
        }
        Preferences.putString4(wechatChannelKey, channel);
    }
}

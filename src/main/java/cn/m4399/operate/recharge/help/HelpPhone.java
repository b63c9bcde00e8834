package cn.m4399.operate.recharge.help;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.ResourceUtils;

/**
 * Reads the service phone number and starts dialing it.
 */
public class HelpPhone {
    /**
     * Opens the dialer with the raw number rather than placing a call, so no call permission is
     * involved.
     */
    public static void dialTel(Activity activity) {
        String tel = getTelNumber();
        // A number containing ',' is passed through unchanged into the tel: URI.
        tel = String.format("tel:%s", tel);
        ActivityUtils.startActivityWithAnim(activity, new Intent(Intent.ACTION_DIAL, Uri.parse(tel)));
    }

    /**
     * Reads the phone number and replaces all ',' with forwarding tips.
     *
     * @return The phone number for display.
     */
    public static String getServiceTel() {
        String number = getTelNumber();
        // Replace ',' with forwarding tips
        return number.replace(",",
                ResourceUtils.getString3(ResourceUtils.getStringId("m4399_pay_help_tel_forwarding")));
    }

    private static String getTelNumber() {
        String tel = RechargeManager.getInstance().getPayInfo().customerTel;
        return tel;
    }
}

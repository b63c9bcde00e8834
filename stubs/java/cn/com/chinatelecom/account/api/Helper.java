package cn.com.chinatelecom.account.api;

import android.content.Context;

/**
 * Stand-in for the China Telecom one-key login SDK's request and phone-number helper, which cannot
 * be had here. Its work needs the carrier's keys and a China Telecom SIM; with neither, every
 * method gives an empty answer.
 */
public final class Helper {
    public static String cepahsul(boolean isSecurePhone) {
        return "";
    }

    public static String dnepah(Context ctx, String pcode, String reportSwitch, String xdata,
            long timestamp, boolean flag, boolean isSecurePhone, String linkacod) {
        return "";
    }

    public static byte[] dnepmret(byte[] data, String secretKey) {
        return new byte[0];
    }

    public static String dnprecobjs(Context ctx, long timestamp, String linkacod) {
        return "";
    }
}

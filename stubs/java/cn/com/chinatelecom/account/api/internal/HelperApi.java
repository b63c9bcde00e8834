package cn.com.chinatelecom.account.api.internal;

import android.content.Context;

/**
 * Stand-in for the China Telecom one-key login SDK's helper interface, which cannot be had here:
 * the methods its HelperWrapper implements.
 */
public interface HelperApi {
    String getConfig(boolean isSecurePhone);

    String buildRequest(Context ctx, String pcode, String reportSwitch, String xdata, long timestamp,
            boolean isSecurePhone, String linkacod);

    String decryptString(String realPhoneScripts, String secretKey);

    String buildPrecomputed(Context ctx, long timestamp, String linkacod);
}

/*
 * Implements HelperApi by forwarding each call straight to static Helper methods and keeps no
 * state of its own. Only decryptString adds work: it decodes the text with Codec, then decrypts
 * the bytes with the secret key.
 */
package cn.com.chinatelecom.account.api.internal;

import android.content.Context;

import cn.com.chinatelecom.account.api.Helper;
import cn.com.chinatelecom.account.api.codec.Codec;

/**
 * 封装对Helper方法的调用
 *
 */
public class HelperWrapper implements HelperApi {

    @Override
    public String getConfig(boolean isSecurePhone) {
        return Helper.cepahsul(isSecurePhone);
    }

    @Override
    public String buildRequest(Context ctx, String pcode, String reportSwitch, String xdata, long timestmap, boolean isSecurePhone,String linkacod) {
        // Passes false as a fixed sixth argument, so callers of this wrapper cannot set that flag.
        return Helper.dnepah(ctx, pcode, reportSwitch, xdata, timestmap, false, isSecurePhone,linkacod);
    }

    @Override
    public String decryptString(String realPhoneScripts,String secretKey) {
        // Stays empty if decoding or decryption throws, so a failure reaches the caller as an
        // empty string, not an exception.
        String realPhone = "";
        try {
            byte[] buffer = Codec.decode(realPhoneScripts);
            byte[] decodeBytes = Helper.dnepmret(buffer, secretKey);

            realPhone = new String(decodeBytes);

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return realPhone;
    }

    @Override
    public String buildPrecomputed(Context ctx, long timestmap, String linkacod){
        return Helper.dnprecobjs(ctx,timestmap,linkacod);
    }

}

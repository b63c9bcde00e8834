/*
 * Two-step SMS request client. requestCaptcha fetches an image captcha and remembers its id;
 * sendSmsCode then posts the phone, the typed captcha code and that id to send the SMS. The stored
 * captchaId ties the two steps together, so requestCaptcha must succeed first. Results go to one
 * SmsCallback, and server code 10211 is reported as an invalid phone using a local string.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cn.m4399.operate.ExchangeResponse;
import cn.m4399.operate.provider.ApiHelper;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

import org.json.JSONObject;

class SmsCaptchaApi {

    private static final String EMPTY = "";

    private static final String CAPTCHA_URL = "https://m.sdk-api.example/openapiv2/oauth-captcha.html";
    private static final String SMS_URL = "https://m.sdk-api.example/openapiv2/oauth-smPhoneSms.html";

    private final SmsCallback listener;

    /**
     * Set by each successful requestCaptcha and sent unchanged by sendSmsCode. It is null until
     * the first captcha loads, and a failed captcha request leaves the previous id in place.
     */
    private String captchaId;

    SmsCaptchaApi(SmsCallback listener) {
        this.listener = listener;
    }

    // Required parameters: device.
    // Returned parameters: captcha_id, image.
    void requestCaptcha(String type) {
        NetworkRequest.post()
                .setUrl(CAPTCHA_URL)
                .addBodyParam("device", OperateSession.getInstance().getDeviceValue(type))
                .executeAsync(ExchangeResponse.class, new ResultCallback<ExchangeResponse>() {
                    @Override
                    public void onResult(AlResult<ExchangeResponse> ret) {
                        if (ret.code() == 200) {
                            // The image arrives Base64-encoded and is decoded to bytes and then to
                            // a Bitmap. BitmapFactory returns null if the bytes are not a
                            // decodable image.
                            JSONObject data = ret.data().getData();
                            captchaId = data.optString("captcha_id");
                            byte[] bytes = Base64.decode(data.optString("image"), Base64.DEFAULT);
                            listener.onCaptchaLoaded(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                        } else {
                            listener.onCaptchaFailed(ret.message());
                        }
                    }
                });
    }

    // Required parameters: device, phone, captcha_id, captcha_code.
    void sendSmsCode(String code, String phone, String type) {
        // A null or empty code is replaced with EMPTY so the body parameter is never null.
        if (code == null || code.isEmpty()) {
            code = EMPTY;
        }
        NetworkRequest.post()
                .setUrl(SMS_URL)
                .addBodyParam("device", OperateSession.getInstance().getDeviceValue(type))
                .addBodyParam("captcha_id", captchaId)
                .addBodyParam("captcha_code", code)
                .addBodyParam("phone", ApiHelper.encodeParam("TiXOU", phone))
                .executeAsync(ExchangeResponse.class, new ResultCallback<ExchangeResponse>() {
                    @Override
                    public void onResult(AlResult<ExchangeResponse> ret) {
                        // Only 200 counts as sent. 10211 is mapped to the local phone-number error
                        // text instead of the server message, and every other code passes the
                        // server message to onSmsFailed.
                        switch (ret.code()) {
                            case 200:
                                listener.onSmsSent();
                                break;
                            case 10211:
                                listener.onPhoneInvalid(ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_verify_sms_phone_number_err_text")));
                                break;
                            default:
                                listener.onSmsFailed(ret.message());
                                break;
                        }
                    }
                });
    }

    public interface SmsCallback {
        void onPhoneInvalid(String message);

        void onCaptchaLoaded(Bitmap captcha);

        void onCaptchaFailed(String message);

        void onSmsSent();

        void onSmsFailed(String message);
    }
}

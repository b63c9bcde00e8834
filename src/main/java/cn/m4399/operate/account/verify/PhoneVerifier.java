/*
 * Wraps the two phone-verification requests and reports every outcome through one
 * PhoneVerifyCallback. validatePhone checks an SMS code and brackets its request with onLoading
 * and onFinished. requestSmsCode posts the phone to the captcha endpoint and answers with
 * onCaptchaSent, onError or onCaptchaConfig. Both encode the phone with ApiHelper.encodeParam
 * before posting, and both deliver results asynchronously.
 */
package cn.m4399.operate.account.verify;

import cn.m4399.operate.ExchangeResponse;
import cn.m4399.operate.provider.ApiHelper;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

import org.json.JSONObject;

class PhoneVerifier {

    private static final String PHONE_VALIDATE_URL = "https://m.sdk-api.example/openapiv2/oauth-doPhoneValidate.html";
    private static final String CAPTCHA_URL = "https://m.sdk-api.example/openapiv2/oauth-captcha.html";
    /**
     * Value of the "type" entry in the map that a successful verification passes on.
     */
    private static final String SMS_TYPE = "1";
    private final PhoneVerifyCallback callback;

    PhoneVerifier(PhoneVerifyCallback callback) {
        this.callback = callback;
    }

    /**
     * onLoading fires before the request and onFinished after either outcome, so a progress
     * indicator opened in onLoading is always closed again.
     */
    void validatePhone(final String smsCode, final String phone) {
        callback.onLoading();
        NetworkRequest.post().setUrl(PHONE_VALIDATE_URL)
                .addBodyParam("device", OperateSession.getInstance().getDeviceInfo())
                .addBodyParam("phone", ApiHelper.encodeParam("TiXOU", phone))
                .addBodyParam("sms_code", smsCode)
                .executeAsync(ExchangeResponse.class, new ResultCallback<ExchangeResponse>() {
                    @Override
                    public void onResult(AlResult<ExchangeResponse> ret) {
                        if (ret.code() == 200) {
                            // The success map carries the phone and code exactly as submitted, not
                            // encoded, plus SMS_TYPE and the server's message.
                            callback.onVerified(new ChainedMap<String, String>()
                                    .chain("phone", phone)
                                    .chain("sms_code", smsCode)
                                    .chain("type", SMS_TYPE)
                                    .chain("message", ret.message()));
                        } else {
                            callback.onError(ret.message());
                        }
                        callback.onFinished();
                    }
                });
    }

    /**
     * The type string selects the device value sent to the server. No onLoading or onFinished
     * calls are made here, so the caller shows no progress for this request.
     */
    void requestSmsCode(String phone, String type) {
        NetworkRequest.post()
                .setUrl(CAPTCHA_URL)
                .addBodyParam("device", OperateSession.getInstance().getDeviceValue(type))
                .addBodyParam("phone", ApiHelper.encodeParam("TiXOU", phone))
                .executeAsync(ExchangeResponse.class, new ResultCallback<ExchangeResponse>() {
                    @Override
                    public void onResult(AlResult<ExchangeResponse> ret) {
                        if (ret.code() == 200) {
                            callback.onCaptchaSent();
                        } else {
                            // Any non-200 code is treated as a server-supplied config to display.
                            // Without ret.data() or its payload, the message is reported as an error.
                            JSONObject data = ret.data() == null ? null : ret.data().getData();
                            if (data == null) {
                                callback.onError(ret.message());
                            } else {
                                // optJSONObject yields null when the payload has no config object,
                                // so the callback must accept null.
                                callback.onCaptchaConfig(data.optJSONObject("config"));
                            }
                        }
                    }
                });
    }

    /**
     * onLoading is called synchronously by validatePhone, and the rest come from the network
     * result. onFinished follows onVerified or onError only for validatePhone.
     */
    public interface PhoneVerifyCallback {
        void onVerified(ChainedMap<String, String> data);

        void onError(String message);

        void onLoading();

        void onFinished();

        void onCaptchaSent();

        void onCaptchaConfig(JSONObject config);
    }
}

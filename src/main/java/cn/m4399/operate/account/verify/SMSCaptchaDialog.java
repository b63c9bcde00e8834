/*
 * Asks for an image captcha before an SMS code is sent to a phone. loadCaptcha must come first: it
 * keeps the phone and asks SmsCaptchaApi for a picture, which arrives in onCaptchaLoaded. Confirm
 * sends the typed answer with that phone and type. The api answers through the SmsCallback
 * methods: the dialog closes and the listener counts down or aborts, or a message is shown and the
 * dialog stays open.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

/**
 * Image captcha asked before the SMS code is sent: a right answer sends the SMS and starts the
 * countdown of the phone screen; cancelling or an invalid phone aborts.
 */
class SMSCaptchaDialog extends ActionDialog implements SmsCaptchaApi.SmsCallback {
    interface CaptchaListener {
        void startCountdown();

        void onCaptchaAborted();
    }

    private final String type;
    private final SmsCaptchaApi api = new SmsCaptchaApi(this);
    /**
     * The listener must be set before any button is clicked or the api answers, because those
     * paths call it without a null check.
     */
    private CaptchaListener listener;
    private String phone;

    SMSCaptchaDialog(@NonNull Activity activity, String type) {
        super(activity, new AbsDialog.Params()
                .setLayoutRes(ResourceUtils.getLayoutId("m4399_ope_verify_sms_captcha_dialog"))
                .setTitleRes(ResourceUtils.getStringId("m4399_ope_verify_dialog_title"))
                .setWidthRes(ResourceUtils.getDimenId("m4399_dialog_width_medium"))
                .setCancelable2(false));
        this.type = type;
        setOwnerActivity(activity);
        params.setNegativeButton(ResourceUtils.getStringId("m4399_action_cancel"), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog closes before the listener is told, in the same order as for an
                // invalid phone.
                dismiss();
                listener.onCaptchaAborted();
            }
        }).setPositiveButton(ResourceUtils.getStringId("m4399_action_confirm"), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditText input = findViewById(ResourceUtils.getIdByName("m4399_ope_id_et_captcha"));
                // The dialog stays open here; it closes only when the api reports the SMS sent or
                // the phone invalid.
                api.sendSmsCode(input.getText().toString(), phone, SMSCaptchaDialog.this.type);
            }
        });
    }

    void setListener(CaptchaListener listener) {
        this.listener = listener;
    }

    void loadCaptcha(String phone) {
        this.phone = phone;
        api.requestCaptcha(type);
    }

    @Override
    protected void initView() {
        // A click on the picture asks for another one.
        setOnClick(ResourceUtils.getIdByName("m4399_ope_id_iv_captcha"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                api.requestCaptcha(type);
            }
        });
    }

    @Override
    public void onCaptchaLoaded(Bitmap captcha) {
        ImageView image = findViewById(ResourceUtils.getIdByName("m4399_ope_id_iv_captcha"));
        if (image != null) {
            image.setImageBitmap(captcha);
        }
    }

    @Override
    public void onCaptchaFailed(String message) {
        // The dialog stays open with the old picture, which a click on it replaces.
        ActivityUtils.showToast(message);
    }

    @Override
    public void onSmsSent() {
        dismiss();
        listener.startCountdown();
    }

    @Override
    public void onSmsFailed(String message) {
        ActivityUtils.showToast(message);
        // A new picture is asked for so the user can try again with a fresh captcha.
        api.requestCaptcha(type);
    }

    @Override
    public void onPhoneInvalid(String message) {
        ActivityUtils.showToast(message);
        dismiss();
        listener.onCaptchaAborted();
    }
}

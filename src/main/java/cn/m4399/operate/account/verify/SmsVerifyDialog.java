/*
 * Full-screen phone verification form: the user types an 11-digit number, requests an SMS code,
 * enters it and confirms. The send button calls PhoneVerifier.requestSmsCode, and on success
 * onCaptchaSent opens SMSCaptchaDialog for that number. startCountdown, part of the captcha
 * listener, swaps the send button for a countdown. Confirm goes through submitCode to
 * PhoneVerifier.validatePhone, whose callbacks drive the progress dialog and toasts; on success
 * the caller gets an OK result and the dialog is dismissed. Views are bound in initView, so the
 * watchers, timer and click handlers all depend on it having run.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.SimpleTextWatcher;

import org.json.JSONArray;
import org.json.JSONObject;

class SmsVerifyDialog extends BaseVerifyDialog implements View.OnClickListener,
        SMSCaptchaDialog.CaptchaListener, PhoneVerifier.PhoneVerifyCallback {
    /**
     * Exact length a phone must have for confirm to enable and for submit or the captcha step to
     * proceed; it is also the input cap.
     */
    private static final int PHONE_LENGTH = 11;
    /**
     * Input cap for the SMS code only; to submit, the code just has to be non-empty, not full
     * length.
     */
    private static final int CODE_LENGTH = 6;
    private static final int COUNTDOWN_SECONDS = 60;

    /**
     * The caller's type string, sent as the device type with the SMS request and also handed to
     * the captcha dialog.
     */
    private final String device;
    private final ProgressDialog progressDialog;
    private final SMSCaptchaDialog captchaDialog;
    private PhoneVerifier phoneVerifier;
    // Phone number.
    private EditText mPhone;
    // Verification code.
    private EditText mCode;
    // Button for sending verification code.
    private Button mSendCodeBtn;
    // Confirm button.
    private Button mConfirmBtn;

    // Countdown for button which is clicked to send verification code.
    private TextView mCountdownText;

    /**
     * Ticks once per second for 60 seconds and shows whole seconds left; for example, 42,300 ms
     * remaining formats as 42 through integer division. onFinish hides the countdown and brings
     * the send button back.
     */
    private final CountDownTimer countDownTimer = new CountDownTimer(COUNTDOWN_SECONDS * 1000L, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            String second = ResourceUtils.getFormattedString(ResourceUtils.getStringId("m4399_ope_verify_sms_down_timer_text"), millisUntilFinished / 1000);
            mCountdownText.setText(second);
        }

        @Override
        public void onFinish() {
            mCountdownText.setVisibility(View.GONE);
            mSendCodeBtn.setVisibility(View.VISIBLE);
        }
    };

    private final TextWatcher phoneWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // Confirm enables only when the phone has exactly 11 characters and the code is
            // non-empty. Both watchers test the same pair, so whichever field changed last
            // decides.
            mConfirmBtn.setEnabled(s.toString().length() == PHONE_LENGTH &&
                    !mCode.getText().toString().isEmpty());
        }
    };

    private final TextWatcher codeWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            mConfirmBtn.setEnabled(!s.toString().isEmpty() &&
                    mPhone.getText().toString().length() == PHONE_LENGTH);
        }
    };

    public SmsVerifyDialog(@NonNull Activity activity, String type, ResultCallback<ChainedMap<String, String>> callback) {
        super(activity,
                new AbsDialog.Params().setLayoutRes(ResourceUtils.getLayoutId("m4399_ope_verify_sms_fragment")),
                callback);
        setOwnerActivity(activity);
        progressDialog = new ProgressDialog(activity, ResourceUtils.getStringId("m4399_ope_loading"));
        // Created here, but its listener is attached only in initView.
        captchaDialog = new SMSCaptchaDialog(activity, type);
        device = type;
    }

    @Override
    protected void initView() {
        // Runs the base setup first: notch handling and the navigation bar with its cancel button.
        super.initView();

        mPhone = (EditText) findViewById(ResourceUtils.getIdByName("m4399_sms_verify_phone_number"));
        mPhone.setImeActionLabel(ResourceUtils.getString3(ResourceUtils.getStringId("m4399_action_confirm")), EditorInfo.IME_ACTION_DONE);

        mCode = (EditText) findViewById(ResourceUtils.getIdByName("m4399_sms_verify_sms_code"));
        mSendCodeBtn = (Button) findViewById(ResourceUtils.getIdByName("m4399_sms_verify_code_btn"));
        mConfirmBtn = (Button) findViewById(ResourceUtils.getIdByName("m4399_ope_sms_verify_confirm_btn"));
        mCountdownText = (TextView) findViewById(ResourceUtils.getIdByName("m4399_sms_verify_down_timer_text"));

        // Created in initView, not the constructor, so onClick depends on initView having run.
        phoneVerifier = new PhoneVerifier(this);

        // Tips arrive asynchronously. If the request fails, TipsFetcher never calls back and the
        // tips view keeps its layout text.
        TipsFetcher.fetchTips("sdk_captcha_sms", new ResultCallback<String>() {
            @Override
            public void onResult(AlResult<String> ret) {
                setText(ResourceUtils.getIdByName("m4399_ope_verify_sms_tips"), ret.data());
            }
        });

        // LengthFilter stops input at 11 characters, whether typed or pasted.
        mPhone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(PHONE_LENGTH)});
        mPhone.setInputType(InputType.TYPE_CLASS_NUMBER);
        mPhone.addTextChangedListener(phoneWatcher);
        mCode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        mCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        mCode.addTextChangedListener(codeWatcher);
        mCode.setImeActionLabel(ResourceUtils.getString3(ResourceUtils.getStringId("m4399_action_done")), EditorInfo.IME_ACTION_DONE);

        mSendCodeBtn.setOnClickListener(this);
        captchaDialog.setListener(this);
        mConfirmBtn.setOnClickListener(this);

        // Teardown on any dismissal. It stops the countdown so the countdown no longer updates
        // these views, closes the captcha dialog, detaches both watchers and hides any progress
        // dialog through onFinished.
        this.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                countDownTimer.cancel();
                captchaDialog.dismiss();

                mCode.removeTextChangedListener(codeWatcher);
                mPhone.removeTextChangedListener(phoneWatcher);

                onFinished();
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The phone length is not checked before this request; showCaptchaDialog checks it once
        // the server answers.
        if (id == ResourceUtils.getIdByName("m4399_sms_verify_code_btn")) {
            // Request a captcha, and show it on success.
            phoneVerifier.requestSmsCode(mPhone.getText().toString(), device);
        } else if (id == ResourceUtils.getIdByName("m4399_ope_sms_verify_confirm_btn")) {
            // Submit the sms code.
            submitCode();
        }
    }

    /**
     * Rechecks the length before opening the captcha dialog, because the field can change while
     * the request is in flight. On a wrong length it shows a toast and stops.
     */
    private void showCaptchaDialog() {
        String phone = mPhone.getText().toString();
        if (phone.length() != PHONE_LENGTH) {
            ActivityUtils.showToastRes(ResourceUtils.getStringId("m4399_ope_verify_sms_phone_number_err_text"));
            return;
        }
        captchaDialog.show();
        captchaDialog.loadCaptcha(phone);
    }

    /**
     * Same rules as the watchers, checked again here: toast and return on a wrong phone length or
     * an empty code. The phone is checked first, so a bad number is reported before a missing
     * code.
     */
    private void submitCode() {
        String code = mCode.getText().toString();

        String phone = mPhone.getText().toString();
        if (phone.length() != PHONE_LENGTH) {
            ActivityUtils.showToastRes(ResourceUtils.getStringId("m4399_ope_verify_sms_phone_number_err_text"));
            return;
        }
        if (code.isEmpty()) {
            ActivityUtils.showToastRes(ResourceUtils.getStringId("m4399_ope_verify_sms_code_err_text"));
            return;
        }
        phoneVerifier.validatePhone(code, phone);
    }

    /**
     * Shows progress only if it is not already showing, so repeated loading calls do not stack
     * dialogs.
     */
    @Override
    public void onLoading() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public void onFinished() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Cancelling before start restarts the count from 60 if a countdown is already running.
     */
    @Override
    public void startCountdown() {
        mCountdownText.setVisibility(View.VISIBLE);
        mSendCodeBtn.setVisibility(View.GONE);
        // Start countdown.
        countDownTimer.cancel();
        countDownTimer.start();
    }

    /**
     * No action; the form keeps its current state.
     */
    @Override
    public void onCaptchaAborted() {
    }

    @Override
    public void onCaptchaSent() {
        showCaptchaDialog();
    }

    /**
     * After success the progress may be hidden up to three times: here, by the dismiss listener's
     * onFinished, and by PhoneVerifier's onFinished. The isShowing checks make the repeats
     * harmless.
     */
    @Override
    public void onVerified(ChainedMap<String, String> data) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        String message = data.get("message");
        ActivityUtils.showToast(message);
        // The caller receives the whole map as an OK result: phone, sms_code, type and message.
        super.callback.onResult(new AlResult<>(AlResult.OK, data));
        dismiss();
    }

    @Override
    public void onError(String message) {
        // Only a toast is shown; the dialog stays open so the user can retry.
        ActivityUtils.showToast(message);
    }

    /**
     * Shows a server-driven notice with the config's content and one button named by the first
     * entry in buttons. Pressing the button closes the notice and finishes the owner activity. A
     * null config does nothing.
     */
    @Override
    public void onCaptchaConfig(JSONObject config) {
        if (config == null) {
            return;
        }
        String positiveText = "";
        JSONArray buttons = config.optJSONArray("buttons");
        if (buttons != null && buttons.length() > 0) {
            positiveText = buttons.optJSONObject(0).optString("name", "");
        }
        new ConfirmDialog(getOwnerActivity(), new AbsDialog.Params()
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getOwnerActivity().finish();
                    }
                }), config.optString("content")).show();
    }
}

/*
 * Shows a dialog with a captcha picture fetched from the pay server, lets the user type the
 * answer, checks it with the same server and reports the outcome to a subclass through
 * onCaptchaResult. initView loads the first picture, and tapping the picture loads a new one. Each
 * successful load stores the picture reply's Set-Cookie value in the cookie field, and the check
 * request sends that value back as its Cookie header, so a check depends on an earlier load. The
 * confirm button submits only while the network is up, and setLoading hides it while a request
 * runs. A passed check reports 0 and closes the dialog, a failed check loads a fresh picture and
 * shows the server message, and cancel reports 1.
 */
package cn.m4399.operate.recharge.order.post;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.ExchangeResponse;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.component.progress.ProgressAnimator;
import cn.m4399.operate.support.network.HttpResponse2;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Order captcha for safety confirmation.
 */
public abstract class OrderCaptcha extends ActionDialog {
    private TextView messageView;
    private EditText captchaInput;

    /**
     * Value of response header `Set-Cookie`, to submit the request to validate captcha.
     */
    private String cookie;

    /**
     * Wraps a picture reply: the body bytes are decoded as a bitmap, and the cookie header is kept
     * so that the later check can send it back.
     */
    static class CaptchaData {
        /**
         * The captcha picture
         */
        Bitmap image;
        /**
         * Value of response header `Set-Cookie`
         */
        String cookie;

        public CaptchaData(HttpResponse2 response) {
            byte[] raw = response.getRawBody();
            // decodeByteArray returns null when the bytes are not an image, and isValid then
            // rejects the data.
            image = BitmapFactory.decodeByteArray(raw, 0, raw.length);
            cookie = response.getHeaders().get("Set-Cookie");
        }

        /**
         * Valid only when there is both a decoded picture and a non-empty cookie, because the
         * check request needs the cookie that belongs to the shown picture.
         */
        boolean isValid() {
            return null != image && !TextUtils.isEmpty(cookie);
        }
    }

    public OrderCaptcha(Activity activity) {
        super(activity, new AbsDialog.Params()
                        .setLayoutRes(ResourceUtils.getLayoutId("m4399_pay_order_catpcha_dialog"))
                        .setWidthRes(ResourceUtils.getDimenId("m4399_dialog_width_normal"))
        );

        params.setNegativeButton(ResourceUtils.getStringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reports 1 (cancelled) before closing; no check request is sent.
                        onCaptchaResult(1);
                        dismiss();
                    }
                }
        ).setPositiveButton(ResourceUtils.getStringId("m4399_action_confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Interception clicker to submit the captcha.
                        if (PackageUtils.isNetworkAvailable()) {
                            // submitCaptcha closes the dialog itself, and only after a passed
                            // check.
                            submitCaptcha();
                        } else {
                            ActivityUtils.showToastRes(ResourceUtils.getStringId("m4399_pay_captcha_error_network"));
                        }
                    }
                }
        );
    }

    /**
     * @param status 0 when the captcha passed, 1 when the dialog was cancelled
     */
    protected abstract void onCaptchaResult(int status);

    @Override
    protected void initView() {
        messageView = (TextView) findViewById(ResourceUtils.getIdByName("m4399_pay_captcha_message"));
        captchaInput = (EditText) findViewById(ResourceUtils.getIdByName("m4399_pay_captcha_edt"));
        captchaInput.clearFocus();

        // The first picture is requested as soon as the views are bound, so messageView and
        // captchaInput must be assigned before this call.
        loadCaptcha();

        setOnClick(ResourceUtils.getIdByName("m4399_pay_captcha_iv"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCaptcha();
            }
        });
    }

    /**
     * Clears the old answer and hides the message line, then requests a new picture. The time
     * parameter is the current millisecond clock, so each request has a different body.
     */
    private void loadCaptcha() {
        captchaInput.setText("");
        TextView error = (TextView) findViewById(ResourceUtils.getIdByName("m4399_pay_captcha_message"));
        error.setVisibility(View.INVISIBLE);

        setLoading(true);
        messageView.setText(ResourceUtils.getStringId("m4399_pay_captcha_msg_requesting"));

        Map<String, String> params = new HashMap<>();
        params.put("ac", "captcha");
        params.put("time", String.valueOf(System.currentTimeMillis()));
        NetworkRequest.post()
                .setUrl("https://pay.sdk.example/sdk_pay_notify.php")
                .addBodyParams(params)
                .executeAsync(new ResultCallback<HttpResponse2>() {
                    @Override
                    public void onResult(AlResult<HttpResponse2> result) {
                        // A failed request and a reply that fails isValid both end with the same
                        // error text. In either case the previous picture and cookie stay in
                        // place.
                        if (result.success()) {
                            CaptchaData data = new CaptchaData(result.data());
                            if (data.isValid()) {
                                ImageView imageView = (ImageView) findViewById(ResourceUtils.getIdByName("m4399_pay_captcha_iv"));
                                imageView.setImageBitmap(data.image);
                                // Replacing the cookie ties the next check to the picture just
                                // shown.
                                cookie = data.cookie;
                            } else {
                                showError(ResourceUtils.getStringId("m4399_pay_captcha_msg_request_failed"));
                            }
                        } else {
                            showError(ResourceUtils.getStringId("m4399_pay_captcha_msg_request_failed"));
                        }
                        // Runs on every path, so the confirm button returns after both success and
                        // failure.
                        setLoading(false);
                    }
                });
    }

    /**
     * Rejects answers shorter than four characters without a request; for example, 'ab3' shows the
     * length error. Otherwise it posts the answer with the user's uid and token, and sends the
     * cookie from the last picture load as the Cookie header.
     */
    private void submitCaptcha() {
        TextView input = (TextView) findViewById(ResourceUtils.getIdByName("m4399_pay_captcha_edt"));
        CharSequence captcha = input.getText();
        if (TextUtils.isEmpty(captcha) || captcha.length() < 4) {
            showError(ResourceUtils.getStringId("m4399_pay_captcha_error_length"));
            return;
        }

        messageView.setText(ResourceUtils.getStringId("m4399_pay_captcha_msg_validating"));
        setLoading(true);

        Map<String, String> params = new HashMap<>();
        params.put("ac", "checkcap");
        params.put("captcha", String.valueOf(captcha));
        UserModel user = OperateSession.getInstance().getUserModel();
        params.put("uid", user.uid);
        params.put("token", user.accessToken);
        params.put("time", String.valueOf(System.currentTimeMillis()));

        NetworkRequest.post()
                .setUrl("https://pay.sdk.example/sdk_pay_notify.php")
                .addBodyParams(params)
                .addHeader("Cookie", cookie)
                .executeAsync(ExchangeResponse.class, new ResultCallback<ExchangeResponse>() {
                    @Override
                    public void onResult(AlResult<ExchangeResponse> result) {
                        // A failed request keeps the current picture and cookie, but showMessage
                        // empties the typed answer.
                        if (!result.success()) {
                            showError(ResourceUtils.getStringId("m4399_pay_captcha_error_network"));
                            setLoading(false);
                            return;
                        }
                        JSONObject data = result.data().getData();
                        // A missing stat counts as 'error', so only an explicit success passes the
                        // check.
                        if ("success".equals(data.optString("stat", "error"))) {
                            onCaptchaResult(0);
                            dismiss();
                        } else {
                            // The picture is reloaded before the message is shown because
                            // loadCaptcha hides the message line; showing the message afterwards
                            // keeps it visible.
                            loadCaptcha();
                            // Shows the server's msg when present, otherwise the network error
                            // text.
                            String msg = data.optString("msg", ResourceUtils.getString3(ResourceUtils.getStringId("m4399_pay_captcha_error_network")));
                            showMessage(msg);
                        }
                        setLoading(false);
                    }
                });
    }

    /**
     * Hides the confirm button while loading so that a second submit cannot start, and starts or
     * clears the spinner image.
     */
    private void setLoading(boolean loading) {
        // Toggle down-button
        setVisibleOrInvisible(ResourceUtils.getIdByName("m4399_id_tv_positive"), !loading);

        // Toggle image view for loading
        ImageView imageView = (ImageView) findViewById(ResourceUtils.getIdByName("m4399_pay_refresh_refresh"));
        if (loading) {
            ProgressAnimator.start(imageView);
            setVisibleOrInvisible(ResourceUtils.getIdByName("m4399_pay_refresh_refresh"), true);
        } else {
            setVisibleOrInvisible(ResourceUtils.getIdByName("m4399_pay_refresh_refresh"), false);
            // Clearing the drawable removes the spinner image once loading ends.
            imageView.setImageDrawable(null);
        }
    }

    private void showError(int msgRes) {
        showMessage(ResourceUtils.getString3(msgRes));
    }

    /**
     * Puts the text on the message line and empties the answer field, so each error asks the user
     * for a fresh entry.
     */
    private void showMessage(String msg) {
        TextView error = (TextView) findViewById(ResourceUtils.getIdByName("m4399_pay_captcha_message"));
        error.setVisibility(View.VISIBLE);
        error.setText(msg);
        TextView input = (TextView) findViewById(ResourceUtils.getIdByName("m4399_pay_captcha_edt"));
        input.setText("");
    }
}

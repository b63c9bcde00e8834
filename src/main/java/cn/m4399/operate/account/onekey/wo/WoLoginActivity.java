/*
 * Shows the one-key login screen with a masked phone number, a login button and a
 * privacy-agreement line. initFromIntent reads the number and access code from the intent, and
 * takes the button config and result callback from the provider held by OneKeyLogin. initViews
 * then builds the views from that config. A login click goes ahead only when the privacy box is
 * ticked or the prompt dialog is confirmed. Every outcome (login, other way, back) goes through
 * handleLoginResult. That method restores the button, hands a result to the callback and decides
 * whether the screen closes.
 */
package cn.m4399.operate.account.onekey.wo;

import static cn.m4399.operate.account.onekey.main.ResultCodes.CODE_OTHER_LOGIN_WAY;
import static cn.m4399.operate.support.ResourceUtils.getAnimId;
import static cn.m4399.operate.support.ResourceUtils.getDrawableId;
import static cn.m4399.operate.support.ResourceUtils.getIdByName;
import static cn.m4399.operate.support.ResourceUtils.getStringId;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.ButtonConfig;
import cn.m4399.operate.ExtendViewUtils;
import cn.m4399.operate.PrivacyProtocol.ClickableSegment;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.main.OneKeyLogin;
import cn.m4399.operate.account.onekey.main.PrivacyPromptDialog;
import cn.m4399.operate.account.onekey.main.PrivacySpanFormatter;
import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;

public class WoLoginActivity extends FragmentActivity {
    static final String KEY_DESENSITISED_PHONE_NO = "WoLoginActivity.KEY_DESENSITISED_PHONE_NO";
    static final String KEY_DESENSITISED_ACCESS_CODE = "WoLoginActivity.KEY_DESENSITISED_ACCESS_CODE";

    private static final int CODE_NONE = 0;
    /**
     * Same value as ResultCodes.CODE_BACK_PRESSED; handleLoginResult closes the screen for it.
     */
    private static final int CODE_BACK_PRESSED = 80200;
    private String accessCode;
    private String phoneNo;
    private ResultCallback<String> resultCallback;
    /**
     * Time of the last accepted login click, used by the 500 ms debounce in onLoginClick.
     */
    private long lastClickTime;
    /**
     * The layout id, logo, links, checkbox state and animations all come from this config, so it
     * must be set before any views are built.
     */
    ButtonConfig loginSession;

    static class PrivacyCheckListener implements View.OnClickListener {
        final WoLoginActivity activity;

        PrivacyCheckListener(WoLoginActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            final CheckBox agreeButton
                    = ((CheckBox) activity.findViewById(getIdByName("ct_auth_privacy_checkbox")));

            // With the box ticked, login goes ahead at once; otherwise a prompt dialog asks the
            // user to accept first.
            if (agreeButton.isChecked()) {
                activity.onLoginClick();
            } else {
                ButtonConfig session = activity.loginSession;
                new PrivacyConfirmDialog(this, activity, session, agreeButton).show();
            }
        }

        static class PrivacyConfirmDialog extends PrivacyPromptDialog {
            final PrivacyCheckListener listener;
            final CheckBox checkBox;

            PrivacyConfirmDialog(PrivacyCheckListener listener,
                                 Activity activity,
                                 ButtonConfig credential,
                                 CheckBox checkBox) {
                super(activity, credential);
                this.listener = listener;
                this.checkBox = checkBox;
            }

            @Override
            public void onConfirm() {
                // On confirm, login starts first and the box is ticked afterwards.
                listener.activity.onLoginClick();
                checkBox.setChecked(true);
            }

            @Override
            public void onProtocolClick(Activity activity, ClickableSegment segment) {
                // Protocol links inside the prompt open the same full-screen page as links in the
                // main text.
                listener.activity.showPrivacyDialog(segment);
            }
        }
    }

    private void initFromIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            phoneNo = intent.getStringExtra(KEY_DESENSITISED_PHONE_NO);
            accessCode = intent.getStringExtra(KEY_DESENSITISED_ACCESS_CODE);
        }

        // A placeholder string is shown when the intent has no number or an empty one.
        if (TextUtils.isEmpty(phoneNo)) {
            phoneNo = getString(getStringId("ct_account_label_desensitise_phone_no_default"));
        }

        // The cast requires OneKeyLogin's current implementation to be this provider, whose
        // startLogin set the params and callback before launching this screen.
        WoLoginProvider loginImpl
                = (WoLoginProvider) OneKeyLogin.getInstance().getLoginImpl();
        loginSession = loginImpl.getLoginParams();
        resultCallback = loginImpl.getLoginCallback();
    }

    private void initViews() {
        bindClick(getIdByName("ct_account_nav_return"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        bindClick(getIdByName("ct_account_other_login_way"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports 80201 with the message resource named unicom_message_80201, and
                // handleLoginResult closes the screen for this code.
                handleLoginResult(
                        new AlResult<Void>(
                                CODE_OTHER_LOGIN_WAY, false, getStringId("unicom_message_" + CODE_OTHER_LOGIN_WAY)));
            }
        });

        ImageView app_logo = (ImageView) findViewById(getIdByName("ct_account_app_logo"));
        // A logo id, when set, is used as the logo image; otherwise the layout's own drawable is
        // kept and the carrier default is used only when that is empty.
        if (loginSession.getLogoId() != 0) {
            app_logo.setImageResource(loginSession.getLogoId());
        } else if (app_logo.getDrawable() == null) {
            app_logo.setImageResource(MNC.current().defaultAppLogo());
        }

        final TextView masked_phone = (TextView) findViewById(getIdByName("ct_account_insensitive_phone"));
        masked_phone.setText(phoneNo);

        TextView brand_view = (TextView) findViewById(getIdByName("ct_account_brand_view"));
        brand_view.setText(getStringId("unicom_label_service_provider"));
        final Drawable mipmapDrawable = getResources().getDrawable(getDrawableId("unicom_account_brand_logo"));
        brand_view.setCompoundDrawablesWithIntrinsicBounds(mipmapDrawable, null, null, null);

        bindClick(getIdByName("ct_account_login_btn"), new PrivacyCheckListener(this));

        initPrivacyText();

        final ViewGroup extendViewContainer = (ViewGroup) findViewById(
                getIdByName("ct_account_extend_view_container"));
        ExtendViewUtils.bindViews(extendViewContainer, loginSession.getLinks());

        CheckBox privacy_checkbox = (CheckBox) findViewById(getIdByName("ct_auth_privacy_checkbox"));
        privacy_checkbox.setChecked(loginSession.isProtocolChecked());

        OneKeyLogin.getInstance().getQuickLoginLabels().bindLabels(this);
    }

    private void initPrivacyText() {
        TextView privacyTextView = (TextView) findViewById(getIdByName("ct_auth_privacy_text"));
        privacyTextView.setText(new PrivacySpanFormatter() {
            @Override
            public Activity findActivity(View v) {
                // This always returns this screen, so the formatter's alive check tests this
                // activity.
                return WoLoginActivity.this;
            }

            @Override
            protected void onSpanClicked(Activity activity, ClickableSegment segment) {
                showPrivacyDialog(segment);
            }
        }.buildText(loginSession));
        // LinkMovementMethod lets the click spans receive taps, and the transparent highlight
        // hides the tap selection color.
        privacyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        privacyTextView.setHighlightColor(getResources().getColor(android.R.color.transparent));
    }

    private void showPrivacyDialog(ClickableSegment segment) {
        final AbsDialog.Params params =
                new AbsDialog.Params().setTitle2(segment.getText());
        final AbsDialog privacyDialog = new HtmlFullScreenDialog(this, segment.getUrl(), params);
        privacyDialog.show();
    }

    final void onLoginClick() {
        long currentTimeMillis = System.currentTimeMillis();
        final long duration = 500L;
        // Clicks within 500 ms of the last accepted one are ignored. For clicks at t=1000, 1300
        // and 1600, the first and third are accepted: 1300-1000=300, while 1600-1000=600.
        if (currentTimeMillis - lastClickTime > duration) {
            lastClickTime = currentTimeMillis;
            // handleLoginResult clears this loading state again within the same call.
            showLoading();
            // No SDK call happens here; the OK result makes handleLoginResult pass the intent's
            // access code to the callback.
            this.handleLoginResult(AlResult.OK);
        }
    }

    private void showLoading() {
        findViewById(getIdByName("ct_account_login_btn")).setEnabled(false);
        findViewById(getIdByName("ct_account_login_text")).setVisibility(View.GONE);
        final ImageView loading_iv = (ImageView) WoLoginActivity.this.findViewById(getIdByName("ct_account_login_loading"));
        loading_iv.setVisibility(View.VISIBLE);
        final Animation animation = AnimationUtils.loadAnimation(this, getAnimId("ct_account_rotate_anim_iv"));
        loading_iv.startAnimation(animation);
    }

    private void handleLoginResult(AlResult<Void> result) {
        // Undoes showLoading for every result, whatever its code.
        findViewById(getIdByName("ct_account_login_btn")).setEnabled(true);
        findViewById(getIdByName("ct_account_login_text")).setVisibility(View.VISIBLE);
        final ImageView loading_iv = (ImageView) findViewById(getIdByName("ct_account_login_loading"));
        loading_iv.clearAnimation();
        loading_iv.setVisibility(View.GONE);

        long code = result.code();
        // Without a callback the user only sees a toast, and the finish rules below still apply.
        if (resultCallback == null) {
            Toast.makeText(this, getStringId("m4399_login_error_no_login_listener"), Toast.LENGTH_SHORT).show();
        } else if (code == 0) {
            // Success passes the access code read from the intent.
            resultCallback.onResult(new AlResult(result.code(), true, "success", accessCode));
        } else {
            resultCallback.onResult(new AlResult(result.code(), false, result.message(), ""));
        }

        // Success, the other-way choice and back press always close the screen. Any other failure
        // closes it only when the config has no extra links and the other-way entry is hidden;
        // otherwise the user stays and can retry.
        if (code == 0) {
            finish();
        } else if (code == CODE_OTHER_LOGIN_WAY
                || code == CODE_BACK_PRESSED
                || (loginSession.isLinksEmpty() && !hasOtherLoginWay())) {
            finish();
        }
    }

    private boolean hasOtherLoginWay() {
        View otherWayView = findViewById(getIdByName("ct_account_other_login_way"));
        // A layout without this view counts as offering no other way.
        return otherWayView != null && otherWayView.getVisibility() == View.VISIBLE;
    }

    private void bindClick(int id, View.OnClickListener listener) {
        // Each bound id must exist in the layout, because a null view makes setClickable throw.
        View view = findViewById(id);
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must run first, since setContentView takes its layout id from loginSession.
        initFromIntent();
        setContentView(loginSession.getAuthLayoutId());
        initViews();
    }

    @Override
    public void finish() {
        super.finish();
        // The closing animations; startLogin uses the opening ones.
        overridePendingTransition(loginSession.getCloseEnterAnimId(), loginSession.getCloseExitAnimId());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reports CODE_BACK_PRESSED with the message resource unicom_message_80200, after the
        // default back handling.
        this.handleLoginResult(
                new AlResult<Void>(CODE_BACK_PRESSED, false, getStringId("unicom_message_80200")));
    }
}

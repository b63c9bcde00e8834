package cn.m4399.operate;

import android.app.Activity;
import android.widget.CheckBox;

import cn.com.chinatelecom.account.sdk.inter.UiHandler;
import cn.m4399.operate.account.onekey.main.PrivacyPromptDialog;

/**
 * Privacy prompt shown when the login button is clicked without checking the privacy checkbox.
 * Confirming checks the box and continues the login.
 */
class PrivacyPromptDialog2 extends PrivacyPromptDialog {
    /**
     * Kept so protocol links in the dialog open through the same configurator as the auth page.
     */
    final LoginClickListener listener;
    final UiHandler handler;
    final CheckBox checkBox;

    PrivacyPromptDialog2(LoginClickListener listener, Activity activity, ButtonConfig config,
            UiHandler handler, CheckBox box) {
        super(activity, config);
        this.listener = listener;
        this.handler = handler;
        this.checkBox = box;
    }

    @Override
    public void onConfirm() {
        // Login resumes before the box is checked; the dialog does not wait for the checkbox to
        // change.
        handler.continueExecution();
        checkBox.setChecked(true);
    }

    @Override
    public void onProtocolClick(Activity activity, PrivacyProtocol.ClickableSegment segment) {
        listener.configurator.openPrivacyPage(activity, segment);
    }
}

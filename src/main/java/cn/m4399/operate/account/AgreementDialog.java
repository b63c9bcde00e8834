/*
 * Shows an agreement that back presses and outside taps cannot dismiss, with clickable labels in
 * its text and up to two buttons whose behaviour comes from the server's func strings. Each choice
 * dismisses the dialog and reports to the callback: "ok" gives AlResult.OK, "cancel" gives code 1
 * and "kill_process" gives code 5, which the After callbacks turn into login, a code 24 failure or
 * exiting the app. Both "ok" and "cancel" save the configured login protocol under the key
 * ProtocolChecker compares against.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import cn.m4399.operate.Preferences;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.LabelClickHandler;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;

class AgreementDialog extends AbsDialog implements ResultCallback<String> {
    private final ResultCallback<Void> callback;
    private final AgreementInfo agreement;

    AgreementDialog(Activity context, AgreementInfo agreement,
                    ResultCallback<Void> callback) {
        super(context, new Params().setLayoutRes(ResourceUtils.getLayoutId("m4399_ope_account_agreement_dialog"))
                .setCancelable2(false)
                .setWidthRes(ResourceUtils.getDimenId("m4399_dialog_width_medium")));
        setCanceledOnTouchOutside(false);
        setOwnerActivity(context);

        this.agreement = agreement;
        this.callback = callback;

        // Set before the dialog is shown, so the flag stays true unless the user picks ok.
        Preferences.putBoolean2(ProtocolChecker.NEED_AGREE_KEY, true);
    }

    /**
     * An empty or null name hides the button. A missing btn_ok or btn_cancel object, parsed as
     * null, therefore leaves no clickable button for it.
     */
    private void setButtonText(Button target, String text) {
        if (TextUtils.isEmpty(text)) {
            target.setVisibility(View.GONE);
        } else {
            target.setVisibility(View.VISIBLE);
            target.setText(text);
        }
    }

    @Override
    protected void initView() {
        AlignTextView title = (AlignTextView) findViewById(ResourceUtils.getIdByName("m4399_ope_id_atv_title"));
        AlignTextView content = (AlignTextView) findViewById(ResourceUtils.getIdByName("m4399_ope_id_atv_content"));
        Button positive = (Button) findViewById(ResourceUtils.getIdByName("m4399_ope_id_btn_positive"));
        Button nagivate = (Button) findViewById(ResourceUtils.getIdByName("m4399_ope_id_btn_navigate"));

        title.bindContent(agreement.content, ResourceUtils.getColorId("m4399_ope_color_333333"), 4.5f, 16);
        content.bindContent(agreement.tips, ResourceUtils.getColorId("m4399_ope_color_666666"), 2.0f, 14);
        title.setOnALabelClick(this);
        content.setOnALabelClick(this);

        setButtonText(positive, agreement.okName);
        setButtonText(nagivate, agreement.cancelName);

        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonAction(agreement.okFunc);
            }
        });
        nagivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonAction(agreement.cancelFunc);
            }
        });
    }

    @Override
    protected void initData() {
    }

    /**
     * An action that matches none of the cases does nothing, so the dialog stays open and the
     * callback is not called.
     */
    private void onButtonAction(String action) {
        switch (action) {
            case "kill_process":
                dismiss();
                callback.onResult(
                        new AlResult<Void>(5,
                                false,
                                ResourceUtils.getStringId("m4399_ope_quit_game")));
                break;
            case "ok":
                dismiss();
                // Saving the current protocol makes ProtocolChecker.checkAgreement skip its
                // request for as long as the configured protocol stays the same.
                Preferences.putString4(ProtocolChecker.AUTH_PROTOCOL_KEY,
                        OperateSession.getInstance().getConfig().login.protocol);
                Preferences.putBoolean2(ProtocolChecker.NEED_AGREE_KEY, false);
                callback.onResult(AlResult.OK);
                break;
            case "cancel":
                dismiss();
                Preferences.putString4(ProtocolChecker.AUTH_PROTOCOL_KEY,
                        OperateSession.getInstance().getConfig().login.protocol);
                // Unlike ok, cancel leaves the need-agree flag true.
                callback.onResult(new AlResult<Void>(1,
                        false,
                        ResourceUtils.getStringId("m4399_ope_account_login_disagreement")));
                break;
        }
    }

    /**
     * Process label click event on dialog body.
     */
    @Override
    public void onResult(AlResult<String> result) {
        // The clicked label's data goes to LabelClickHandler together with the owning activity and
        // this dialog.
        LabelClickHandler.handle(getOwnerActivity(), AgreementDialog.this, result.data());
    }
}

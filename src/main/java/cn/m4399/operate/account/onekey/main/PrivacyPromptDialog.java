/*
 * Base dialog that shows the privacy agreement using the layout named by ButtonConfig. Cancel only
 * dismisses, while confirm calls onConfirm and then dismisses. The agreement text is built by
 * PrivacySpanFormatter, and its clickable segments are forwarded to onProtocolClick along with the
 * owner activity. Subclasses supply both callbacks.
 */
package cn.m4399.operate.account.onekey.main;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ButtonConfig;
import cn.m4399.operate.PrivacyProtocol;
import cn.m4399.operate.support.ResourceUtils;

/**
 * The dialog to display agreemnents which user has to confirm
 */
public abstract class PrivacyPromptDialog extends Dialog {
    private final ButtonConfig params;
    // The id of the privacy dialog layout, taken from {@link ButtonConfig}
    private final int layoutId;

    public PrivacyPromptDialog(@NonNull Activity activity, ButtonConfig params) {
        super(activity, ResourceUtils.getStyleId("ct_account_dialog_theme"));
        // The layout id is read once here, while params is kept and read again in onCreate to
        // build the text.
        layoutId = params.getPrivacyDialogLayoutId();
        this.params = params;
        setOwnerActivity(activity);
    }

    public abstract void onConfirm();

    public abstract void onProtocolClick(Activity activity, PrivacyProtocol.ClickableSegment s);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain views named ct_account_dialog_cancel, ct_account_dialog_confirm
        // and ct_account_dialog_privacy; otherwise the lookups below return null and the listener
        // calls throw.
        setContentView(layoutId);
        findViewById(ResourceUtils.getIdByName("ct_account_dialog_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(ResourceUtils.getIdByName("ct_account_dialog_confirm")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onConfirm runs while the dialog is still showing, before dismiss.
                onConfirm();
                dismiss();
            }
        });
        // Without the movement method set below, the clickable spans would not receive taps.
        TextView privacy = (TextView) findViewById(ResourceUtils.getIdByName("ct_account_dialog_privacy"));
        // Enable movement method
        privacy.setMovementMethod(LinkMovementMethod.getInstance());
        // Disable background color when clicking text
        privacy.setHighlightColor(getContext().getResources().getColor(android.R.color.transparent));
        // Span clicks resolve to the activity set in the constructor through setOwnerActivity.
        privacy.setText(new PrivacySpanFormatter() {
            @Override
            public Activity findActivity(View clickableSpan) {
                return getOwnerActivity();
            }

            @Override
            protected void onSpanClicked(Activity activity, PrivacyProtocol.ClickableSegment s) {
                onProtocolClick(activity, s);
            }
        }.buildText(params));
    }
}

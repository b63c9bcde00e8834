/*
 * Fills the shared dialog frame from Params during initData(): it sets the title, inflates a stub
 * for each button that has text, wires each button's listener, and adjusts dividers and
 * backgrounds for whether there are one or two buttons. When there are no buttons, the container
 * views are hidden instead. Subclasses still provide initView() for their own content, and it runs
 * after this setup.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.support.ResourceUtils;

/**
 * Dialog like that: message-text, [:Negative, :Positive] buttons.
 */
public abstract class ActionDialog extends AbsDialog {
    public ActionDialog(@NonNull Activity activity, Params params) {
        super(activity, params);
    }

    /**
     * A button counts as present with non-empty text or a string resource id above zero.
     */
    private boolean hasContent(CharSequence text, @StringRes int res) {
        return !TextUtils.isEmpty(text) || res > 0;
    }

    @Override
    protected void initData() {
        // Apply title if needs to.
        if (params.title != null) {
            setTitle(params.title);
        }

        // Runs after the text title, so a title resource overrides title text when both are set.
        if (params.titleRes > 0) {
            setTitle(params.titleRes);
        }

        // The title of dialog is must be invisible when there is no it.
        boolean hasTitle = !TextUtils.isEmpty(params.title) || params.titleRes > 0;
        // Uses the same rule for content as hasContent, so a title that is empty text with no
        // resource hides the title view.
        setVisibleOrGone(ResourceUtils.getIdByName("m4399_id_tv_dialog_title"), hasTitle);

        // show negative if has to.
        boolean hasNegative = hasContent(params.negativeText, params.negativeTextRes);
        if (hasNegative) {
            inflateStub(ResourceUtils.getIdByName("m4399_id_stub_negative_container"));
            // Text takes precedence over the resource; the resource path is used only when the
            // text is empty.
            if (TextUtils.isEmpty(params.negativeText)) {
                setTextRes(ResourceUtils.getIdByName("m4399_id_tv_negative"), params.negativeTextRes);
            } else {
                setText(ResourceUtils.getIdByName("m4399_id_tv_negative"), params.negativeText);
            }
            // Without a listener the button shows but handles no taps.
            if (params.negativeListener != null) {
                setButtonListener(ResourceUtils.getIdByName("m4399_id_tv_negative"), BUTTON_NEGATIVE, params.negativeListener);
            }
        }

        // show positive if has to.
        boolean hasPositive = hasContent(params.positiveText, params.positiveTextRes);
        if (hasPositive) {
            inflateStub(ResourceUtils.getIdByName("m4399_id_stub_positive_container"));
            if (TextUtils.isEmpty(params.positiveText)) {
                setTextRes(ResourceUtils.getIdByName("m4399_id_tv_positive"), params.positiveTextRes);
            } else {
                setText(ResourceUtils.getIdByName("m4399_id_tv_positive"), params.positiveText);
            }
            if (params.positiveListener != null) {
                setButtonListener(ResourceUtils.getIdByName("m4399_id_tv_positive"), BUTTON_POSITIVE, params.positiveListener);
            }
        }

        // show the actions container if there is any button
        setVisibleOrGone(ResourceUtils.getIdByName("m4399_id_dialog_actions_container"), hasNegative || hasPositive);

        // Only a two-button row gets the vertical divider; a single button gets the single-button
        // background instead.
        if (hasNegative && hasPositive) {
            inflateStub(ResourceUtils.getIdByName("m4399_id_stub_vertical_divider"));
        } else {
            if (hasNegative) {
                // These lookups are not null-checked and rely on the stub above having inflated
                // the button view.
                TextView btn = findViewById(ResourceUtils.getIdByName("m4399_id_tv_negative"));
                btn.setTextColor(ResourceUtils.getColor2(ResourceUtils.getColorId("m4399_color_primary")));
                btn.setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_support_dialog_btn_single_bg"));
            }

            if (hasPositive) {
                View btn = findViewById(ResourceUtils.getIdByName("m4399_id_tv_positive"));
                btn.setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_support_dialog_btn_single_bg"));
            }

            // With no buttons, the container and divider views, when present, are removed from the
            // layout.
            if (!hasNegative && !hasPositive) {
                View containerView = findViewById(ResourceUtils.getIdByName("m4399_id_ll_container"));
                if (containerView != null) {
                    containerView.setVisibility(View.GONE);
                }

                View containerView1 = findViewById(ResourceUtils.getIdByName("m4399_id_divider"));
                if (containerView1 != null) {
                    containerView1.setVisibility(View.GONE);
                }
            }
        }

        // Applies the width now, before the window gains focus.
        applyWidth();
    }

    // whichButton is BUTTON_POSITIVE or BUTTON_NEGATIVE
    protected void setButtonListener(@IdRes int viewId, final int whichButton, final DialogInterface.OnClickListener listener) {
        // Wraps the listener so it gets this dialog and the button constant; the dialog is not
        // dismissed here, which is left to the listener.
        View v = findViewById(viewId);
        if (v != null) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(ActionDialog.this, whichButton);
                }
            });
        }
    }
}

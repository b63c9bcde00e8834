/*
 * Confirmation dialog that forces the confirm layout onto the given Params and can add a message.
 * The message, given as text or a string resource, is resolved in the constructor and shown in
 * initView() after ActionDialog has set the title and buttons.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.ViewStub;
import android.widget.TextView;

import cn.m4399.operate.support.ResourceUtils;

/**
 * Dialog like that: [Title], [Message Text], [:Negative, :Positive] buttons.
 */
public class ConfirmDialog extends ActionDialog {
    private CharSequence message;

    public ConfirmDialog(Activity activity, Params params) {
        // The layout is set on the caller's Params before super runs, so the caller's object
        // changes too.
        super(activity, params.setLayoutRes(ResourceUtils.getLayoutId("m4399_ope_support_dialog_confirm_layout")));

        // Use the medium width when no width is set.
        if (params.widthRes == 0) {
            params.setWidthRes(ResourceUtils.getDimenId("m4399_dialog_width_medium"));
        }
    }

    public ConfirmDialog(Activity activity, Params params, CharSequence message) {
        this(activity, params);
        this.message = message;
    }

    public ConfirmDialog(Activity activity, Params params, @StringRes int res) {
        this(activity, params);
        // The resource is resolved at once with the activity, so the message is fixed at creation.
        this.message = activity.getString(res);
    }

    @Override
    protected void initView() {
        // The message stub is inflated only for non-empty text, so a dialog without a message has
        // no message view.
        if (!TextUtils.isEmpty(message)) {
            ((ViewStub) findViewById(ResourceUtils.getIdByName("m4399_component_stub_msg_view"))).inflate();

            TextView msgTv = findViewById(ResourceUtils.getIdByName("m4399_component_tv_message"));
            // Makes long messages scroll inside the TextView.
            msgTv.setMovementMethod(new ScrollingMovementMethod());
            msgTv.setText(message);
        }
    }
}

/*
 * Small progress dialog with an animated spinner and an optional message, built on a fixed layout,
 * width setting and base dialog theme. A constructor captures the message, initData writes it to
 * its text view, and initView starts the spinner animation. createAndShow builds and shows one in
 * a single call.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.component.progress.ProgressAnimator;

public class ProgressDialog extends AbsDialog {
    private final CharSequence message;

    /**
     * Resolves the message resource at construction, so the text stays fixed unless setMessage
     * changes it later.
     */
    public ProgressDialog(Activity activity, int messageRes) {
        super(activity, new Params()
                .setLayoutRes(
                        ResourceUtils.getLayoutId("m4399_ope_support_dialog_progress_layout"))
                .setWidthRes(-2)
                .setThemeRes(ResourceUtils.getStyleId("m4399.Theme.Dialog.Base")));
        message = ResourceUtils.getText(messageRes);
    }

    public ProgressDialog(Activity activity, CharSequence message) {
        super(activity, new Params()
                .setLayoutRes(
                        ResourceUtils.getLayoutId("m4399_ope_support_dialog_progress_layout"))
                .setWidthRes(-2)
                .setThemeRes(ResourceUtils.getStyleId("m4399.Theme.Dialog.Base")));
        this.message = message;
    }

    public static ProgressDialog createAndShow(Activity ctx, int messageRes) {
        ProgressDialog pd = new ProgressDialog(ctx, messageRes);
        pd.show();
        return pd;
    }

    @Override
    protected void initView() {
        // apply progressbar style
        int mainProgressColor = ResourceUtils.getColor2(
                ResourceUtils.getColorId("m4399_color_progress"));
        // Starts the spinner animation on the image view, colored with the progress color
        // resource.
        ProgressAnimator.start(
                findViewById(ResourceUtils.getIdByName("m4399_id_iv_cpb")),
                mainProgressColor, 0);
    }

    /**
     * Writes to the message view directly and bypasses the stored message.
     */
    public void setMessage(int messageRes) {
        setTextRes(ResourceUtils.getIdByName("m4399_id_tv_progress_message"), messageRes);
    }

    @Override
    protected void initData() {
        // A null or empty message leaves the layout's default text in place.
        if (!TextUtils.isEmpty(message)) {
            setText(ResourceUtils.getIdByName("m4399_id_tv_progress_message"), message);
        }
    }
}

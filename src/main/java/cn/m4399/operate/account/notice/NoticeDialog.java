/*
 * Shows a notice as a dialog over the session's current activity, with the title and message
 * rendered through AlignTextView. The constructor fixes the width, layout and theme resources.
 * initView fills the two text views, and initData wires the close button and applies the width.
 * Label clicks inside the message come back to this dialog as a ResultCallback and are passed on
 * to LabelClickHandler.
 */
package cn.m4399.operate.account.notice;

import android.view.View;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.LabelClickHandler;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.StringUtils;
import cn.m4399.operate.support.app.AbsDialog;

public class NoticeDialog extends AbsDialog implements ResultCallback<String> {
    private final String title;
    /**
     * Not final because initView rewrites it with the converted line breaks.
     */
    private String message;

    public NoticeDialog(String title, String message) {
        super(
                OperateSession.getInstance().getActivity(),
                new AbsDialog.Params()
                        .setWidthRes(ResourceUtils.getDimenId("m4399_dialog_width_medium"))
                        .setLayoutRes(ResourceUtils.getLayoutId("m4399_ope_notice_main_dialog"))
                        .setThemeRes(ResourceUtils.getStyleId("m4399.Operate.Theme.Dialog.Content.Translucent"))
        );

        this.title = title;
        this.message = message;
    }

    @Override
    protected void initView() {
        AlignTextView atvTitle = (AlignTextView) findViewById(
                ResourceUtils.getIdByName("m4399_ope_id_atv_title"));
        // When the check fails, the title view keeps whatever the layout gives it.
        if (StringUtils.isAllNotEmpty(title)) {
            atvTitle.setContent(title, ResourceUtils.getColorId("m4399_ope_color_333333"),
                    4.0F, 16);
        }

        if (StringUtils.isAllNotEmpty(message)) {
            // Windows line breaks become <br/> tags, so "a\r\nb" becomes "a<br/>b". A lone \n is
            // left as it is.
            message = message.replace("\r\n", "<br/>");
            AlignTextView atvMessage = (AlignTextView) findViewById(
                    ResourceUtils.getIdByName("m4399_ope_id_atv_message"));
            atvMessage.setContent(message,
                    ResourceUtils.getColorId("m4399_ope_color_666666"), 3.0F, 14);

            // Registered only when a message is shown, so onResult fires only for label clicks
            // inside a non-empty message.
            atvMessage.setOnALabelClick(this);
        }
    }

    @Override
    protected void initData() {
        setOnClick(ResourceUtils.getIdByName("m4399_ope_id_base_dialog_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        applyWidth();
    }

    @Override
    public void onResult(AlResult<String> result) {
        // The String payload is passed on unchanged, together with this dialog and the session
        // activity rather than the dialog's own context.
        LabelClickHandler.handle(OperateSession.getInstance().getActivity(),
                this, result.data());
    }
}

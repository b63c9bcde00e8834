package cn.m4399.operate.account.notice;

import android.view.View;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.DialogLauncher;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.StringUtils;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * Dialog that shows a notice title and message; it is also the link-click callback for the message
 * text, so a tapped link opens another dialog with the link's data.
 */
public class NoticeDialog extends AbsDialog implements ResultCallback<String> {
    private final String title;
    private String message;

    public NoticeDialog(String title, String message) {
        super(
                OperateSession.getInstance().getActivity(),
                new AbsDialog.Params()
                        .width(ResourceUtils.getDimenId("m4399_dialog_width_medium"))
                        .layout(ResourceUtils.getLayoutId("m4399_ope_notice_main_dialog"))
                        .theme(ResourceUtils.getStyleId("m4399.Operate.Theme.Dialog.Content.Translucent"))
        );

        this.title = title;
        this.message = message;
    }

    @Override
    protected void initViews() {
        AlignTextView atvTitle = (AlignTextView) findViewById(
                ResourceUtils.getId("m4399_ope_id_atv_title"));
        // Title and message are rendered only when non-empty; otherwise the layout's own
        // placeholder views stay as they are.
        if (StringUtils.isAllNotEmpty(title)) {
            atvTitle.setContent(title, ResourceUtils.getColor("m4399_ope_color_333333"),
                    4.0F, 16);
        }

        if (StringUtils.isAllNotEmpty(message)) {
            // Windows line breaks become HTML breaks because the message is set as markup; a bare
            // "\n" is left untouched.
            message = message.replace("\r\n", "<br/>");
            AlignTextView atvMessage = (AlignTextView) findViewById(
                    ResourceUtils.getId("m4399_ope_id_atv_message"));
            atvMessage.setContent(message,
                    ResourceUtils.getColor("m4399_ope_color_666666"), 3.0F, 14);

            // Label clicks come back through onResult on this dialog.
            atvMessage.setOnALabelClick(this);
        }
    }

    @Override
    protected void initListeners() {
        setOnClick(ResourceUtils.getId("m4399_ope_id_base_dialog_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Width is applied after the listeners are set, using the medium width from the
        // constructor params.
        applyWidth();
    }

    @Override
    public void onResult(AlResult<String> result) {
        // Opens a new dialog over the session's current activity, passing the clicked label's
        // data.
        DialogLauncher.show(OperateSession.getInstance().getActivity(),
                this, result.data());
    }
}

/*
 * Confirmation dialog with a rich-text title and body, laid out from a fixed resource while
 * keeping the caller's buttons and other Params. initView binds both texts with their colours and
 * sizes and routes clicks on embedded labels to onResult, which passes the label data to
 * LabelClickHandler with the owner activity.
 */
package cn.m4399.operate.guard.anti;

import android.app.Activity;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.LabelClickHandler;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;

class ConfirmDialog2 extends CloseDialog implements ResultCallback<String> {
    private final String title;
    private final String content;

    /**
     * Any layout already set in the given Params is overwritten; the owner activity is stored for
     * label handling.
     */
    ConfirmDialog2(Activity activity, AbsDialog.Params builder, String title, String content) {
        super(activity, builder.setLayoutRes(
            ResourceUtils.getLayoutId("m4399_ope_atv_confirm_dialog")));
        setOwnerActivity(activity);
        this.title = title;
        this.content = content;
    }

    @Override
    protected void initView() {
        AlignTextView titleView =
                findViewById(ResourceUtils.getIdByName("m4399_ope_id_atv_title"));
        AlignTextView contentView =
                findViewById(ResourceUtils.getIdByName("m4399_ope_id_atv_content"));
        titleView.bindContent(this.title,
                ResourceUtils.getColorId("m4399_ope_color_333333"), 4.5f, 16);
        contentView.bindContent(this.content,
                ResourceUtils.getColorId("m4399_ope_color_666666"), 2.0f, 14);
        titleView.setOnALabelClick(this);
        contentView.setOnALabelClick(this);
    }

    @Override
    public void onResult(AlResult<String> alResult) {
        LabelClickHandler.handle(getOwnerActivity(), this, alResult.data());
    }
}

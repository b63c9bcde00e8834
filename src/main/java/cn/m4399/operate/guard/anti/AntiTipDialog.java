/*
 * Shows a notice's title, action text and tip in three aligned text views, each with its own
 * colour, spacing and text size. The dialog is itself the click callback for all three views and
 * hands each clicked label's data, with the owner activity, to LabelClickHandler. Press events
 * also go to an optional touch listener.
 */
package cn.m4399.operate.guard.anti;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.MotionEvent;

import cn.m4399.operate.NoticeItem;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.LabelClickHandler;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;

/** 防沉迷提示弹窗 */
class AntiTipDialog extends CloseDialog implements ResultCallback<String> {
    /**
     * Supplies title, funcName and tips for the three text views in initView.
     */
    private final NoticeItem model;
    private TouchListener touchListener;

    AntiTipDialog(Activity activity, NoticeItem model, AbsDialog.Params params) {
        super(activity, params);

        this.model = model;
        // Touching outside does not close it, and the owner activity is set here because onResult
        // reads it back when a label is clicked.
        this.setCanceledOnTouchOutside(false);
        this.setOwnerActivity(activity);
    }

    @Override
    protected void initView() {
        AlignTextView alignTitle = findViewById(ResourceUtils.getIdByName("m4399_ope_id_atv_title"));
        AlignTextView alignAction = findViewById(ResourceUtils.getIdByName("m4399_ope_id_atv_destroy"));
        AlignTextView alignTip = findViewById(ResourceUtils.getIdByName("m4399_ope_id_atv_tip"));

        // 标题
        alignTitle.bindContent(model.title, ResourceUtils.getColorId("m4399_ope_color_333333"), 4.5f, 16);
        alignAction.bindContent(model.funcName, ResourceUtils.getColorId("m4399_ope_color_ffa92d"), 4f, 14);
        alignTip.bindContent(model.tips, ResourceUtils.getColorId("m4399_ope_color_bbbbbb"), 3f, 12);

        // 点击：主题
        alignTitle.setOnALabelClick(this);
        // 点击：行动按钮
        alignAction.setOnALabelClick(this);
        // 点击：提示
        alignTip.setOnALabelClick(this);

        // Runs after every label is bound and wired, so the auth helper is told only once the
        // content is in place.
        OperateSession.getInstance().getAuthHelper().onAuthDialogCreated();
    }

    @Override
    public void onResult(AlResult<String> result) {
        LabelClickHandler.handle(getOwnerActivity(), this, result.data());
    }

    /**
     * Only ACTION_DOWN reaches the listener, and the event always continues to the base class, so
     * the dialog's own touch handling is kept; with no listener set nothing extra happens.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && touchListener != null) {
            touchListener.handleTouch(event);
        }

        return super.onTouchEvent(event);
    }

    /**
     * Returns this so the call can be chained after construction; passing null stops the
     * forwarding.
     */
    public AntiTipDialog setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
        return this;
    }
}

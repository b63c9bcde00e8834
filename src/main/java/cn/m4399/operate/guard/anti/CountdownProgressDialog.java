/*
 * A progress dialog that, when the popup info has a nonzero `last`, starts a timer as soon as it
 * is constructed. Once the elapsed seconds reach that value it stops the timer and reports
 * AlResult.OK to the callback. initView applies the popup's transparency as the window dim amount
 * and notifies the session's auth helper, and every window focus change restarts the progress
 * animation. Dismissal is deferred by 800 ms and stops the timer. ACTION_DOWN touches are
 * forwarded to an optional listener.
 */
package cn.m4399.operate.guard.anti;

import android.app.Activity;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.m4399.operate.PopupInfo;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.progress.ProgressAnimator;

/**
 * 带计时的进度弹窗，计时结束后回调
 */
class CountdownProgressDialog extends ProgressDialog {
    private TimeMachine timeMachine;
    private final PopupInfo dialogInfo;
    private TimeMachine.AbsoluteConditionTask timeTask;
    private ImageView progressView;
    private TouchListener touchListener;

    CountdownProgressDialog(Activity activity, PopupInfo dialog, ResultCallback<Void> callback) {
        super(activity, dialog.content);

        this.dialogInfo = dialog;

        // The countdown runs from construction, not from when the dialog is shown, so time spent
        // before show() counts toward `last`.
        startTimer(callback);
    }

    private void setDimAmount(float amount) {
        Window window = getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.dimAmount = amount;
        window.setAttributes(attrs);
    }

    //弹窗计时取消弹窗显示
    private void startTimer(final ResultCallback<Void> callback) {
        // Guards against starting twice; a `last` of 0 means no timer is created and the callback
        // is never invoked.
        if (timeMachine != null || dialogInfo.last == 0) return;

        timeMachine = new TimeMachine(1L);

        timeTask = new TimeMachine.AbsoluteConditionTask(dialogInfo.last) {
            @Override
            public void onTick(boolean active, long now, long elapsedSec, long tickSec) {
                // The threshold is `last` as given to the task. With last = 5, ticks with
                // elapsedSec 0 to 4 return early and the tick at 5 stops the timer and reports.
                if (elapsedSec < threshold) return;

                // stop and callback
                stopTimer();
                // stopTimer runs first and nulls both fields, so a later stopTimer from dismiss
                // returns at its guard and the result is delivered once.
                callback.onResult(AlResult.OK);
            }
        };
        timeMachine.addTickListener(timeTask);
        timeMachine.startImmediately();
    }

    private void stopTimer() {
        // Both fields are nulled together below, so this check makes repeated calls a no-op.
        if (timeMachine == null || timeTask == null) return;

        timeMachine.stop();
        timeMachine.removeTickListener(timeTask);
        timeMachine = null;
        timeTask = null;
    }

    @Override
    protected void initView() {
        progressView = (ImageView) findViewById(
                ResourceUtils.getIdByName("m4399_id_iv_cpb"));
        // 设置背景色透明度
        setDimAmount(dialogInfo.transparency);

        // 开启风控
        OperateSession.getInstance().getAuthHelper().onAuthDialogCreated();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on both gaining and losing focus, so the animation may be started more than once.
        ProgressAnimator.start(progressView,
                ResourceUtils.getColor2(ResourceUtils.getColorId("m4399_color_progress")), 0);
    }

    @Override
    public void dismiss() {
        // 延迟 0.8s 关闭
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopTimer();
                CountdownProgressDialog.super.dismiss();
            }
        }, 800);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN
                && touchListener != null) {
            touchListener.handleTouch(event);
        }

        return super.onTouchEvent(event);
    }

    public CountdownProgressDialog setTouchListener(TouchListener listener) {
        touchListener = listener;
        return this;
    }
}

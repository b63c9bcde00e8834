/*
 * Runs the anti-addiction play timer for the current user: HeartbeatTimer calls notifyStatus every
 * few seconds, which adds interval seconds to elapsedSeconds and to the per-uid AntiPrefs total,
 * and posts a heartbeat through HeartbeatChecker when a checker interval is crossed. Popup events
 * arriving through the GameEventCallback methods are filtered by per-uid first-show flags and
 * passed to AntiDialogController. A countdown started by onRequestResult ticks on the shared
 * scheduler, showing bubbles at configured moments and a final dialog at zero. init must run
 * before any other method, because it creates the helper objects they use.
 */
package cn.m4399.operate.guard.anti;

import android.text.TextUtils;

import cn.m4399.operate.BubbleNotice;
import cn.m4399.operate.GuestAuthConfig;
import cn.m4399.operate.LoginInitializer;
import cn.m4399.operate.ManualCheckPopup;
import cn.m4399.operate.PopConfig;
import cn.m4399.operate.PopupInfo;
import cn.m4399.operate.PopupNotice;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.account.LoginResults;
import cn.m4399.operate.account.notice.NoticeManager;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 响应添加防沉迷时间，获取当前防沉迷状态，发送心跳请求，倒计时等操作。
 */
public class AntiGuard implements GameEventCallback {
    // 轮询的间隔
    private static final int TICK_LIMIT_MS = 1 * 1000;
    // 每次计时的秒数
    private static final int TICK_SECONDS = 5;

    /**
     * At most one countdown is live, because onRequestResult cancels the previous task before
     * replacing it.
     */
    private CountDownTask countDownTask;
    /**
     * Shared by heartbeat posts and the countdown, so cancelAll in startWatch also drops a running
     * countdown's repeats.
     */
    private final UiTaskRunner scheduler = new UiTaskRunner();

    // 更新交互弹窗和Hud
    private AntiDialogController dialogDispatcher;

    private HeartbeatTimer heartbeatTimer;

    private HeartbeatChecker heartbeatChecker;

    private final Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            heartbeatChecker.restartHeartbeat();
        }
    };

    private void startWatch(boolean sync) {
        // Does nothing unless checkUidChanged returns true, so repeated calls leave an already
        // running timer untouched.
        if (!heartbeatChecker.checkUidChanged()) return;

        Logger.logChunked("start watch");
        heartbeatTimer.start();
        scheduler.cancelAll();
        // Counting restarts from 1 after the scheduler's pending heartbeat and countdown posts are
        // cleared.
        elapsedSeconds = 1;
        // With sync, the first heartbeat goes out at once instead of waiting for elapsedSeconds to
        // cross the checker interval.
        if (sync) scheduler.post(heartbeatTask);
    }

    public void init() {
        // 每天还原防沉迷
        String format = "yyy_MM_dd";
        // When today's key reads 0, the stored values are cleared and today is marked with 1, so
        // the reset runs at most once per calendar day.
        String today = new SimpleDateFormat(format, Locale.CHINA).format(new Date());
        if (AntiPrefs.getInt(today) == 0) {
            AntiPrefs.clear2();
            AntiPrefs.putInt2(today, 1);
        }

        dialogDispatcher = new AntiDialogController(this);
        heartbeatChecker = new HeartbeatChecker(this);
        heartbeatTimer = new HeartbeatTimer(this);

    }

    /**
     * 设置计时间隔
     */
    public void setInterval(int interval) {
        // Seconds added to elapsedSeconds and the stored total on each counted notifyStatus call;
        // the default is TICK_SECONDS, which is 5.
        this.interval = interval;
    }

    /**
     * 关闭所有弹窗并恢复计时
     */
    public void stop() {
        dialogDispatcher.dismissAllDialogs();
        setHeartbeatSuspended(false);
    }

    public void requestHeartbeat(final UserModel model,
                                 final boolean sync, final boolean retry,
                                 final ResultCallback<PopConfig> callback) {
        // Marks login initialization before the caller sees a successful result; callback is
        // always invoked, so it must not be null.
        heartbeatChecker.requestHeartbeat(model, sync, retry, new ResultCallback<PopConfig>() {
            @Override
            public void onResult(AlResult<PopConfig> result) {
                // 登录验证成功
                if (LoginResults.isLoginSuccess(result))
                    LoginInitializer.markInitialized(model.isValid(), model.toUser());
                // 外部回调
                callback.onResult(result);
            }
        });
    }

    public void requestHeartbeatSilently(UserModel user, ResultCallback<PopConfig> callback) {
        heartbeatChecker.requestHeartbeatSilently(user, callback);
    }

    public void restart(boolean sync) {
        // 停止原来的防沉迷心跳,弹窗
        destroy();
        // 开始防沉迷心跳
        startWatch(sync);
    }

    public void setHeartbeatSuspended(boolean suspended) {
        // 是否暂停计时
        heartbeatChecker.handled = suspended;
    }


    public void destroy() {
        Logger.logChunked("anti destroy");
        // 先停止所有真正的定时器,再停止弹窗显示
        heartbeatTimer.stop();
        stop();
        onCanceled();
        // getState reports -1 from here until startWatch sets it back to 1.
        elapsedSeconds = -1;
        heartbeatChecker.reset();
    }

    /**
     * 是否暂停计时
     */
    private boolean paused;

    /**
     * 累计的防沉迷时长（秒）
     */
    private int elapsedSeconds = 1;
    private int interval = TICK_SECONDS;

    @Override
    public void notifyStatus(boolean paused) {
        // Stored so that CountDownTask.run also stops ticking while paused.
        this.paused = paused;
        // 暂停、弹窗处理中或提示弹窗显示时不计时
        if (paused || heartbeatChecker.handled || heartbeatChecker.dialogShown) return;
        elapsedSeconds += interval;

        // 保存防沉迷的值
        AntiPrefs.addInt(heartbeatChecker.getUid(), interval);
        // Posts a heartbeat once per checker interval; with a checker interval of 60 and interval
        // 5, elapsedSeconds runs 1, 6, …, 56, 61, and only 61 % 60 = 1 is below 5.
        if (elapsedSeconds % heartbeatChecker.interval < interval) {
            // 累计时长达到心跳间隔时发送一次心跳请求
            scheduler.post(heartbeatTask);
        }
    }

    @Override
    public void dispatchEvent(BubbleNotice popupTwo, Map<String, Object> otherPopups) {
        Logger.errorFormat("onBubbleShow->=%s", popupTwo);
        if (TextUtils.isEmpty(popupTwo.content)) {
            return;
        }
        dialogDispatcher.showBubbleInUI(popupTwo, otherPopups);
    }

    @Override
    public void dispatchEvent(PopupNotice popupOne, Map<String, Object> otherPopups) {
        // Defaults to showing; an onlyFirst popup reads a per-uid flag and then sets it before
        // showing, so only the first call for that uid passes.
        boolean on_dialog_show_first_install = true;
        if (popupOne.onlyFirst) {
            OperateSession session = OperateSession.getInstance();
            final String key = session.getUserModel().uid + "_ON_DIALOG_SHOW_FIRST_INSTALL";
            on_dialog_show_first_install = !Preferences.getBoolean(key, false);
            Preferences.putBoolean2(key, true);
        }
        Logger.errorFormat("onDialogShow->show=%s,dialog=%s", on_dialog_show_first_install, popupOne);
        if (on_dialog_show_first_install) {
            dialogDispatcher.showDialogInUI(popupOne, otherPopups);
        }
    }

    @Override
    public void dispatchEvent(GuestAuthConfig popupThree, Map<String, Object> otherPopups) {
        // Same once-per-uid rule as the notice dialog, under its own key.
        boolean on_auth_dialog_first_install = true;
        if (popupThree.onlyFirst) {
            OperateSession session = OperateSession.getInstance();
            final String key = session.getUserModel().uid + "_ON_AUTH_DIALOG_FIRST_INSTALL";
            on_auth_dialog_first_install = !Preferences.getBoolean(key, false);
            Preferences.putBoolean2(key, true);
        }
        Logger.errorFormat("onAntiAuthDialogShow->show=%s,dialog=%s", on_auth_dialog_first_install, popupThree);
        if (on_auth_dialog_first_install) {
            dialogDispatcher.showPopupInUI(popupThree, otherPopups, null);
        }

    }

    @Override
    public void dispatchEvent(ManualCheckPopup popupFour, Map<String, Object> otherPopups) {
        // Same once-per-uid rule, with a separate key for the manual check popup.
        boolean on_review_dialog_first_install = true;
        if (popupFour.onlyFirst) {
            OperateSession session = OperateSession.getInstance();
            final String key = session.getUserModel().uid + "_ON_REVIEW_DIALOG_FIRST_INSTALL";
            on_review_dialog_first_install = !Preferences.getBoolean(key, false);
            Preferences.putBoolean2(key, true);
        }
        Logger.errorFormat("onManualCheckDialogShow->show=%s,dialog=%s", on_review_dialog_first_install, popupFour);
        if (on_review_dialog_first_install) {
            dialogDispatcher.showTwoButtonDialog(popupFour, otherPopups, null);
        }
    }

    @Override
    public void dispatchEvent(PopupInfo popupFive, Map<String, Object> otherPopups) {
        dialogDispatcher.showSessionDialog(popupFive, otherPopups);
    }

    @Override
    public void onDismissed() {
        dialogDispatcher.closeSession();
    }

    @Override
    public void onRequestResult(PopupNotice dialog, Map<String, Object> params,
                                PopConfig.Countdown countDown, int timeRemaining) {
        if (countDownTask != null) countDownTask.cancel();
        // The countdown starts from timeRemaining seconds supplied by the caller.
        countDownTask = new CountDownTask(dialog, params, countDown, timeRemaining);
        // A period of 5000 ms matches the TICK_SECONDS step taken from remainSeconds on each run,
        // so the count follows real seconds.
        scheduler.postRepeatForever(countDownTask, TICK_LIMIT_MS * 5);
    }

    @Override
    public void onCanceled() {
        if (countDownTask != null) countDownTask.cancel();
    }

    @Override
    public void updateExtras(Map<String, Object> params) {
        heartbeatChecker.flushPendingBubble(params);
    }

    private class CountDownTask implements Runnable {

        private final PopConfig.Countdown action;
        private final PopupNotice dialog;
        private int remainSeconds;
        private boolean cancelled;
        private final Map<String, Object> params;

        private CountDownTask(PopupNotice dialog, Map<String, Object> params,
                              PopConfig.Countdown action, int remainSeconds) {
            this.action = action;
            this.dialog = dialog;
            this.remainSeconds = remainSeconds;
            this.params = params;
        }

        private void cancel() {
            cancelled = true;
            // Setting remainSeconds to 0 as well as the flag leaves no countdown value behind once
            // the task is removed.
            remainSeconds = 0;
            scheduler.cancel(this);
        }

        /**
         * Returns 0 once time is up, the stage whose window (stage - 5, stage] holds
         * remainSeconds, or -1; with stage 60, 58 matches, and since each tick subtracts 5 exactly
         * one tick lands in each window.
         */
        private int matchStage(int remainSeconds, List<Integer> bubbles) {
            if (remainSeconds <= 0) return 0;

            for (Integer stage : bubbles) {
                if (remainSeconds > stage - TICK_SECONDS && remainSeconds <= stage) {
                    return stage;
                }
            }
            return -1;
        }

        @Override
        public void run() {
            // Ticks while paused do not subtract, so the countdown freezes rather than skipping
            // ahead.
            if (cancelled || paused) return;

            remainSeconds -= TICK_SECONDS;
            Logger.errorFormat("count down remain =%s", remainSeconds);
            // 匹配倒数几分钟的状态
            final int lastStage = matchStage(remainSeconds, action.moments);
            if (lastStage > 0) {
                BubbleNotice ignore = action.momentPopups.get(lastStage);
                if (ignore != null) dialogDispatcher.showBubbleInUI(ignore, params);
            } else if (lastStage == 0) {
                // 屏蔽倒数结束后防沉迷的心跳
                setHeartbeatSuspended(true);
                dialogDispatcher.showDialogInUI(dialog, params);
                // The task stays scheduled, but every later run returns at the first check.
                cancelled = true;
            }
        }
    }

    @Override
    public void onStart() {
        // Resets the countdown and counter like destroy, but leaves HeartbeatTimer polling and
        // open dialogs in place.
        onCanceled();
        elapsedSeconds = -1;
        heartbeatChecker.reset();
    }

    @Override
    public void onRetry() {
        // 显示已设置的交互弹窗
        NoticeManager.getInstance().showIfNeeded();
    }

    @Override
    public int getState() {
        // 1 or more while watching, -1 after destroy or onStart.
        return elapsedSeconds;
    }

}

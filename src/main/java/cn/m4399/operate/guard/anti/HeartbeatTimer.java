/*
 * Polls every POLL_SECONDS seconds on its own UiTaskRunner, passing OperateSession's
 * isTimeMachineExpired result to listener.notifyStatus as the paused flag; start begins polling
 * and stop cancels it.
 */
package cn.m4399.operate.guard.anti;

import cn.m4399.operate.provider.OperateSession;

class HeartbeatTimer {

    private final GameEventCallback listener;

    private final UiTaskRunner scheduler = new UiTaskRunner();

    private static final int POLL_SECONDS = 5;


    HeartbeatTimer(GameEventCallback listener) {
        this.listener = listener;
    }

    private final Runnable task = new Runnable() {
        @Override
        public void run() {
            listener.notifyStatus(OperateSession.getInstance().isTimeMachineExpired());
        }
    };

    void start() {
        // 启动轮询，定时上报计时状态
        scheduler.postRepeatForever(task, POLL_SECONDS * 1000);
    }

    void stop() {
        scheduler.cancelAll();
    }
}

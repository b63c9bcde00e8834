/*
 * Tick listener for the prompt countdown. Once elapsed seconds reach its threshold, the entity's
 * cycle, it stops the timer and rechecks the remote state. ShowDialogCallback then opens the
 * dialog with this task's own reference to the entity.
 */
package cn.m4399.operate.comment;

import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.TimeMachine;

class CommentTimerTask extends TimeMachine.AbsoluteConditionTask {
    final CommentController controller;
    final CommentEntity commentEntity;

    CommentTimerTask(CommentController controller, long threshold, CommentEntity commentEntity) {
        super(threshold);
        this.controller = controller;
        this.commentEntity = commentEntity;
    }

    @Override
    public void onTick(boolean active, long now, long elapsedSec, long tickSec) {
        // A user who is no longer valid stops the timer.
        if (!OperateSession.getInstance().getUserModel().isValid()) {
            this.controller.stopTimer();
        }
        if (elapsedSec >= this.threshold) {
            this.controller.stopTimer();

            this.controller.checkRemoteState(new ShowDialogCallback(this));

            // The controller's pending entity is cleared at once, while this task keeps its own
            // reference for ShowDialogCallback.
            this.controller.commentEntity = null;
        }
    }

}

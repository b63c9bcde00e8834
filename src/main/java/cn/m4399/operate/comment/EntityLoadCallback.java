/*
 * Receives the prompt fetched by the background status check. It starts the countdown only when
 * the user is still valid, the fetch succeeded, and neither the not-prompt record nor today's
 * dismissal limit blocks it.
 */
package cn.m4399.operate.comment;

import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class EntityLoadCallback implements ResultCallback<CommentEntity> {
    final StatusCheckCallback statusCheck;

    EntityLoadCallback(StatusCheckCallback statusCheck) {
        this.statusCheck = statusCheck;
    }

    @Override
    public void onResult(AlResult<CommentEntity> entityAlResult) {
        UserModel user = OperateSession.getInstance().getUserModel();
        // A result that arrives after the user has become invalid is dropped.
        if (!user.isValid()) {
            return;
        }
        if (entityAlResult.success()) {
            CommentEntity commentEntity = entityAlResult.data();
            boolean isNotPromptToday = this.statusCheck.controller.isNotPromptToday(commentEntity);
            if (isNotPromptToday) {
                return;
            }
            boolean limitReached = this.statusCheck.controller.isExperienceLimitReached(commentEntity);
            if (limitReached) {
                return;
            }
            this.statusCheck.controller.commentEntity = commentEntity;
            // The entity is stored even while a dialog is showing, so resumePendingComment can
            // later restart the countdown with it.
            if (!this.statusCheck.controller.dialogShown) {
                this.statusCheck.controller.startTimer(commentEntity);
            }
        }
    }
}

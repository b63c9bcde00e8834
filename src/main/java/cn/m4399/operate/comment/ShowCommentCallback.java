/*
 * Finishes the user-requested flow. It closes the loading dialog, then either opens
 * CommentDialogFragment in a translucent full-screen OperateActivity with the fetched entity, or
 * shows the error message.
 */
package cn.m4399.operate.comment;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;

class ShowCommentCallback implements ResultCallback<CommentEntity> {
    final CheckFailedCallback checkFailed;

    ShowCommentCallback(CheckFailedCallback checkFailed) {
        this.checkFailed = checkFailed;
    }

    @Override
    public void onResult(AlResult<CommentEntity> entityAlResult) {
        // Dismissed first so the loading dialog closes in every outcome, including an invalid
        // user.
        this.checkFailed.dialog.dismiss();
        UserModel user = OperateSession.getInstance().getUserModel();
        if (!user.isValid()) {
            return;
        }
        if (entityAlResult.success()) {
            // Any running countdown is cancelled and dialogShown is set, so a background status
            // check does not start another countdown while this dialog is open.
            this.checkFailed.controller.stopTimer();
            this.checkFailed.controller.dialogShown = true;
            AbsActivity.builder(this.checkFailed.activity, OperateActivity.class)
                    .withTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
                    .putSerializable(CommentDialogFragment.KEY_COMMENT_ENTITY, entityAlResult.data())
                    .withFragment(CommentDialogFragment.class)
                    .start();
        } else {
            ActivityUtils.showToast(entityAlResult.message());
        }
    }
}

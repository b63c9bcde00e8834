/*
 * Last step of the timed flow. When the remote check after the countdown is unsuccessful, it opens
 * CommentDialogFragment over OperateSession's current activity, using the entity held by the
 * CommentTimerTask.
 */
package cn.m4399.operate.comment;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;

class ShowDialogCallback implements ResultCallback<Void> {
    final CommentTimerTask task;

    ShowDialogCallback(CommentTimerTask task) {
        this.task = task;
    }

    @Override
    public void onResult(AlResult<Void> voidAlResult) {
        if (!voidAlResult.success()) {
            AbsActivity.builder(OperateSession.getInstance().getActivity(), OperateActivity.class)
                    .withTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
                    .putSerializable(CommentDialogFragment.KEY_COMMENT_ENTITY, this.task.commentEntity)
                    .withFragment(CommentDialogFragment.class)
                    .start();
        }
    }
}

/*
 * Handles the remote check run when the user asks for the prompt. An unsuccessful check fetches
 * the prompt with type "1" and hands it to ShowCommentCallback, which closes the loading dialog. A
 * successful check closes the dialog here and shows the server's message.
 */
package cn.m4399.operate.comment;

import android.app.Activity;

import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.ProgressDialog;

class CheckFailedCallback implements ResultCallback<Void> {
    final CommentController controller;
    final ProgressDialog dialog;
    final Activity activity;

    CheckFailedCallback(CommentController controller, ProgressDialog dialog, Activity activity) {
        this.controller = controller;
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void onResult(AlResult<Void> voidAlResult) {
        if (!voidAlResult.success()) {
            controller.fetchComment("1", new ShowCommentCallback(this));
        } else {
            this.dialog.dismiss();
            ActivityUtils.showToast(voidAlResult.message());
        }
    }
}

/*
 * First step of the background flow. An unsuccessful remote check fetches the prompt with type "2"
 * and passes it to EntityLoadCallback; a successful check ends the flow here.
 */
package cn.m4399.operate.comment;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

class StatusCheckCallback implements ResultCallback<Void> {
    final CommentController controller;

    StatusCheckCallback(CommentController controller) {
        this.controller = controller;
    }

    @Override
    public void onResult(AlResult<Void> voidAlResult) {
        if (!voidAlResult.success()) {
            controller.fetchComment("2", new EntityLoadCallback(this));
        }
    }
}

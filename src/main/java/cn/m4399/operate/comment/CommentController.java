/*
 * Decides when to show the comment prompt and drives two flows. checkCommentStatus starts the
 * background flow: an unsuccessful remote check leads StatusCheckCallback and EntityLoadCallback
 * to fetch the prompt, test the local limits and start a TimeMachine countdown. When the countdown
 * ends, CommentTimerTask opens the dialog through ShowDialogCallback. showCommentDialog starts the
 * user-requested flow with a loading dialog, through CheckFailedCallback and ShowCommentCallback.
 * The callbacks share the commentEntity field, the dialogShown flag and the timer pair, and a user
 * change seen in update cancels the countdown.
 */
package cn.m4399.operate.comment;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.Preferences;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpResponse2;
import cn.m4399.operate.support.network.NetworkRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class CommentController implements Observer {
    private static final String COMMENT_URL = "https://api.example/openapiv2/comment.html";
    private static final String COMMENT_CHECK_URL = "https://api.example/openapiv2/comment-check.html";
    /**
     * Prompt waiting on the countdown. EntityLoadCallback and startTimer set it, and
     * CommentTimerTask clears it once it fires.
     */
    CommentEntity commentEntity;
    /**
     * Set by ShowCommentCallback when the user opens the dialog and cleared by
     * resumePendingComment. While it is true, EntityLoadCallback stores the entity but does not
     * start the countdown.
     */
    boolean dialogShown;
    private TimeMachine timeMachine;
    private TimeMachine.AbsoluteConditionTask timerTask;

    /**
     * Reads the record written by CommentDialogFragment.recordNotPromptTimes. Returns true when
     * its date is today, or when its count has reached totalTimes on any day. For example, a
     * record from an earlier day with count 3 blocks the prompt for good when totalTimes is 3.
     */
    final boolean isNotPromptToday(CommentEntity commentEntity) {
        String spData = Preferences.getString(CommentDialogFragment.KEY_NOT_PROMPT_TIMES
                , "");
        if (!TextUtils.isEmpty(spData)) {
            String[] split = spData.split(",");
            String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            final boolean notSupportToday = split[0].equals(date);
            if (notSupportToday) {
                return true;
            } else if ((Integer.parseInt(split[1]) >= commentEntity.totalTimes)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Read-only counterpart of CommentDialogFragment.countExperienceAgain. Returns true only when
     * the stored date is today and its count is at least times, so the limit resets each new day.
     * A null entity never counts as limited.
     */
    boolean isExperienceLimitReached(CommentEntity commentEntity) {
        if (commentEntity == null) {
            return false;
        }
        String experienceTimes = Preferences.getString(
                CommentDialogFragment.KEY_EXPERIENCE_AGAIN_TIMES, "");
        if (!TextUtils.isEmpty(experienceTimes)) {
            String[] split = experienceTimes.split(",");
            String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            final boolean sameDate = split[0].equals(date);
            if (sameDate) {
                if ((Integer.parseInt(split[1]) >= commentEntity.times)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Posts the device, user state and type to the prompt endpoint. CommentEntity parses the body,
     * and the wrapped callback receives the result unchanged.
     */
    void fetchComment(String type, final ResultCallback<CommentEntity> callback) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("device", OperateSession.getInstance().getDeviceInfo());
        params.put("state", OperateSession.getInstance().getUserModel().state);
        params.put("type", type);
        NetworkRequest.post()
                .setUrl(COMMENT_URL)
                .addBodyParams(params)
                .executeAsync(
                        CommentEntity.class, new ResultCallback<CommentEntity>() {
                            @Override
                            public void onResult(AlResult<CommentEntity> result) {

                                callback.onResult(result);
                            }
                        });
    }

    public void showCommentDialog(Activity activity) {
        ProgressDialog loadingDialog = ProgressDialog.createAndShow(activity,
                ResourceUtils.getStringId("m4399_ope_loading"));
        checkRemoteState(new CheckFailedCallback(this, loadingDialog, activity));
    }

    public void checkCommentStatus() {
        checkRemoteState(
                new StatusCheckCallback(this));
    }

    /**
     * Posts the device and user state to the check endpoint and reduces the reply to an AlResult
     * built from its code, result flag and message. A request that fails becomes AlResult.BAD.
     * Callers in the controller and timer flow treat an unsuccessful result as the cue to keep
     * prompting. CommentDialogFragment instead treats success as proof that the comment was made.
     */
    void checkRemoteState(final ResultCallback<Void> callback) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("device", OperateSession.getInstance().getDeviceInfo());
        params.put("state", OperateSession.getInstance().getUserModel().state);
        NetworkRequest.post()
                .setUrl(COMMENT_CHECK_URL)
                .addBodyParams(params)
                .executeAsync(new ResultCallback<HttpResponse2>() {
                    @Override
                    public void onResult(AlResult<HttpResponse2> result) {
                        if (result.success()) {
                            JSONObject body = result.data().getBodyJson();
                            int code = body.optInt("code");
                            boolean status = body.optBoolean("result");
                            String message = body.optString("message");
                            callback.onResult(new AlResult<Void>(code, status, message));
                        } else {
                            callback.onResult(AlResult.BAD);
                        }
                    }
                });
    }

    /**
     * Called when a cycle-0 dialog is destroyed. Unless today's dismissal limit is reached, it
     * rechecks the remote state and restarts the countdown for the stored entity if that check is
     * unsuccessful.
     */
    void resumePendingComment() {
        if (isExperienceLimitReached(this.commentEntity)) {
            return;
        }
        if (commentEntity != null) {
            checkRemoteState(
                    new ResultCallback<Void>() {
                        @Override
                        public void onResult(AlResult<Void> voidAlResult) {
                            if (!voidAlResult.success()) {
                                startTimer(commentEntity);
                            }
                        }
                    });
        }
        // Cleared at once, before the asynchronous check answers.
        this.dialogShown = false;
    }

    /**
     * Acts only when both the timer and the task exist, so repeated calls do nothing. Nulling both
     * lets startTimer build a fresh pair.
     */
    void stopTimer() {
        if (timeMachine != null && timerTask != null) {
            timeMachine.stop();
            timeMachine.removeTickListener(timerTask);
            timeMachine = null;
            timerTask = null;
        }
    }

    /**
     * The observer stays registered while this timer runs, so a change of user stops it.
     */
    void startTimer(CommentEntity commentEntity) {
        OperateSession.getInstance().addUserObserver(this);
        // Cancels any running countdown before replacing it, so only one timer is active at a
        // time.
        stopTimer();
        this.commentEntity = commentEntity;
        timeMachine = new TimeMachine(1L);
        // The task's threshold is commentEntity.cycle, which onTick compares against elapsed
        // seconds.
        timerTask = new CommentTimerTask(this, commentEntity.cycle, commentEntity);
        timeMachine.addTickListener(timerTask);
        timeMachine.startImmediately();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only UserModel notifications matter, and any user change cancels the countdown first.
        if (arg instanceof UserModel) {
            stopTimer();
            // A user who logs in starts the timed prompt check.
            if (((UserModel) arg).isValid()) {
                checkCommentStatus();
            }
        }
    }
}

/*
 * Sends heartbeat requests carrying play duration and user identity, checks a response signature
 * (MD5 of the body without its sign field plus a configured secret), and turns the result into
 * popup events on the GameEventCallback. Each request stores its user, token mode and callback so
 * the retry dialog's "retry" action can resend it. Codes 100 to 203 reset the failure count; any
 * other code or a failed check counts toward health.failTimes, then shows a retry dialog built
 * from configured buttons. Token, last uid, pending bubble and tipShown persist across requests
 * until reset or a uid change clears them.
 */
package cn.m4399.operate.guard.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;

import cn.m4399.operate.BubbleNotice;
import cn.m4399.operate.Md5Utils;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.PopConfig;
import cn.m4399.operate.PopupNotice;
import cn.m4399.operate.account.LoginResults;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.HttpResponse2;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.Map;

import org.json.JSONObject;

public class HeartbeatChecker {
    /*配置信息*/
    int interval = getSession().getConfig().fcm.interval;
    private ResultCallback<PopConfig> callback;
    /**
     * Set when popup one, three or four was dispatched; while set, popupTwo is held as
     * pendingBubble until flushPendingBubble clears it.
     */
    boolean handled;
    boolean dialogShown;
    private boolean tipShown;
    private boolean withToken;
    private int retryCount;

    private UserModel user;
    /**
     * Empty means no server token yet; requests made without token send an empty value either way.
     */
    private String token = "";
    private BubbleNotice pendingBubble;
    /**
     * -1 means no uid seen; getUid then yields "-1", which is still used as the AntiPrefs key.
     */
    private long lastUid = -1;
    private DelayedDismissConfirmDialog dialog;
    private final GameEventCallback listener;

    private static final String HEARTBEAT_URL = "https://apps.sdk.example/online/heartbeat";

    HeartbeatChecker(GameEventCallback listener) {
        this.listener = listener;
    }

    /**
     * forceDialog makes a failure show the retry dialog at once instead of waiting for failTimes
     * failures.
     */
    private void sendRequest(final UserModel user, final boolean withToken, final boolean forceDialog, final ResultCallback<PopConfig> callback) {

        OperateConfig config = OperateCenter.getInstance().getConfig();
        // Without an operate config nothing is sent and the callback is never called.
        if (config == null) return;

        // Stored so handleDialogAction can resend the same request.
        this.user = user;
        this.withToken = withToken;
        this.callback = callback;

        NetworkRequest.get().setUrl(HEARTBEAT_URL)
                .addQueryParam("token", withToken ? token : "")
                .addQueryParam("gid", config.getGameKey())
                .addQueryParam("uid", user.uid)
                .addQueryParam("duration", listener.getState() + "")
                .addQueryParam("version", "2")
                .addQueryParam("sdk_version", OperateSession.getVersion())
                .addQueryParam("ptid", getSession().getConfig().fcm.ptId)
                .addQueryParam("rich_text_tip", "1")
                .addQueryParam("access_token", user.accessToken)
                .executeAsync(new ResultCallback<HttpResponse2>() {
                    @Override
                    public void onResult(AlResult<HttpResponse2> result) {
                        HttpResponse2 response = result.data();

                        // No response data is handled like a signature failure, so it counts
                        // toward retries.
                        if (response == null) {
                            handleValidationFailure(forceDialog);
                            return;
                        }

                        JSONObject json = response.getBodyJson();
                        String sign = json.optString("sign");
                        if (TextUtils.isEmpty(sign)) {
                            // An unsigned body is accepted only when the config says there is no
                            // secret.
                            if (getSession().getConfig().fcm.hasSecret) {
                                handleValidationFailure(forceDialog);
                            } else {
                                handleResult(result.success(), json);
                            }
                            return;
                        }

                        // Tabs and newlines are removed so the signed text matches the compact
                        // form used in the hash.
                        String text = response.getBodyString().replaceAll("\n", "").replaceAll("\t", "");

                        // The sign field must be either the first key or preceded by a comma;
                        // otherwise the body cannot be reduced and is rejected.
                        if (!text.startsWith("{\"sign") && !text.contains(",\"sign")) {
                            handleValidationFailure(forceDialog);
                            return;
                        }

                        int startIndex = 0;
                        if (!text.startsWith("{\"sign")) {
                            startIndex = text.indexOf(",\"sign");
                        }
                        // Cuts from the sign key through the closing quote of its value. For
                        // {"code":200,"sign":"abc"}, start is ,"sign":"abc" and newBody becomes
                        // {"code":200}, whose MD5 with the secret appended must equal abc.
                        String start = text.substring(startIndex, text.indexOf(sign + "\"") + (sign + "\"").length());
                        String newBody = text.replace(start, "");
                        String key = Md5Utils.md5(newBody + getSession().getConfig().fcm.secret);

                        //校验成功
                        if (sign.equals(key)) {
                            handleResult(result.success(), json);
                        } else {
                            handleValidationFailure(forceDialog);
                        }
                    }
                });
    }

    private void handleResult(boolean success, JSONObject json) {
        //服务器返回的结果
        PopConfig popConfig = new PopConfig();

        JSONObject result;
        result = json.optJSONObject("result");

        String message = json.optString("message", "success");
        int code = json.optInt("code");

        if (result != null) popConfig.parse(result);

        // Wraps code, success flag and message; data is null when the body has no result object.
        AlResult<PopConfig> copy = new AlResult<>(new AlResult(code, success, message), result == null ? null : popConfig);

        //只要服务器返回数据解析json成功就会回调
        if (this.callback != null) {
            // The caller's callback runs before the internal popup handling below.
            callback.onResult(copy);
        }

        handleHeartbeatResult(copy);

        // Uses the server's verified flag and never forces the dialog on this path.
        handleRetryCode(popConfig.verified, false, code);
    }

    private void handleValidationFailure(boolean forceDialog) {
        // Code 3 is outside 100 to 203, so this path always reaches handleRetry.
        AlResult<PopConfig> parseError = new AlResult<>(3, false,
                ResourceUtils.getStringId("m4399_ope_anti_sign_validate_failure"));

        if (callback != null) {
            callback.onResult(parseError);
        }

        // 恢复默认心跳间隔
        interval = getSession().getConfig().fcm.interval;

        // Passes verified = false so the failure is counted unless health is switched off.
        handleRetryCode(false, forceDialog, parseError.code());
    }

    private void handleLoadResult(PopConfig popConfig) {

        // pop is true when none of popups one, three, four or five are present.
        boolean pop = popConfig.popupOne == null &&
                popConfig.popupThree == null &&
                popConfig.popupFour == null &&
                popConfig.popupFive == null;
        // This branch dispatches every present popup. It runs when at most popupTwo is present,
        // when popupTwo is absent, or when a token is already held. The other branch covers
        // popupTwo plus another popup with no token.
        if ((pop || popConfig.popupTwo == null) || !token.isEmpty()) {
            if (popConfig.popupOne != null) {
                handled = true;
                listener.dispatchEvent(popConfig.popupOne, popConfig.otherPopups);
            }
            if (popConfig.popupThree != null) {
                handled = true;
                listener.dispatchEvent(popConfig.popupThree, popConfig.otherPopups);
            }
            if (popConfig.popupFour != null) {
                handled = true;
                listener.dispatchEvent(popConfig.popupFour, popConfig.otherPopups);
            }
            if (popConfig.popupFive == null) {
                notifyHidden();
            } else {
                listener.dispatchEvent(popConfig.popupFive, popConfig.otherPopups);
            }

            // After a blocking popup, popupTwo waits as pendingBubble; otherwise it is shown now
            // and the retry flow continues.
            if (handled) {
                pendingBubble = popConfig.popupTwo;
            } else {
                if (popConfig.popupTwo != null) {
                    listener.dispatchEvent(popConfig.popupTwo, popConfig.otherPopups);
                }
                listener.onRetry();
            }

            return;
        }

        // Without a token only the first of one, three and four (else five) is dispatched, and
        // popupTwo is held back.
        pendingBubble = popConfig.popupTwo;
        if (popConfig.popupOne != null) {
            handled = true;
            listener.dispatchEvent(popConfig.popupOne, popConfig.otherPopups);
        } else if (popConfig.popupThree != null) {
            handled = true;
            listener.dispatchEvent(popConfig.popupThree, popConfig.otherPopups);
        } else if (popConfig.popupFour != null) {
            handled = true;
            listener.dispatchEvent(popConfig.popupFour, popConfig.otherPopups);
        } else {
            // popupFive is non-null here: pop was false and one, three and four were all null.
            listener.dispatchEvent(popConfig.popupFive, popConfig.otherPopups);
        }

        if (popConfig.popupFive == null) {
            notifyHidden();
        }
    }

    /**
     * 用于登录正常后，将接口补给上一次时长
     */
    private void sendDuration(int duration) {
        // Reuses the user stored by the last sendRequest; the stored duration is reset whatever
        // the outcome.
        OperateConfig config = OperateCenter.getInstance().getConfig();
        if (config == null) return;

        NetworkRequest.get().setUrl(HEARTBEAT_URL)
                .addQueryParam("token", token)
                .addQueryParam("gid", config.getGameKey())
                .addQueryParam("uid", user.uid)
                .addQueryParam("duration", duration + "")
                .addQueryParam("version", "2")
                .addQueryParam("sdk_version", OperateSession.getVersion())
                .addQueryParam("ptid", getSession().getConfig().fcm.ptId)
                .addQueryParam("access_token", user.accessToken)
                .executeAsync(PopConfig.class, new ResultCallback<PopConfig>() {
                    @Override
                    public void onResult(AlResult<PopConfig> result) {
                        AntiPrefs.putInt2(getUid(), 0);
                    }
                });
    }

    /**
     * 处理结果
     */
    private void handleHeartbeatResult(AlResult<PopConfig> result) {
        PopConfig popConfig = result.data();
        if (popConfig != null && !TextUtils.isEmpty(popConfig.token)) {
            int duration = AntiPrefs.getInt(getUid());
            // Sent only when no token was held before, i.e. the first token after a reset or uid
            // change, so a stored duration is reported once.
            if (TextUtils.isEmpty(token) && duration > 0) sendDuration(duration);

            token = popConfig.token;
        }

        // The log prints the old interval before it is replaced.
        if (popConfig != null && popConfig.interval > 0 && popConfig.interval != interval) {
            Logger.errorFormat("interval update =%s", interval);
            interval = popConfig.interval;
        }

        switch (result.code()) {
            // 100 calls onStart, then onRetry, then hides.
            case 100:
                // 停止流程
                listener.onStart();
                listener.onRetry();
                notifyHidden();
                break;
            case 200:
                listener.onRetry();
                notifyHidden();
                break;
            case 201:
                // return rather than break skips the stored-duration reset at the end; 203 with
                // null data does the same.
                if (popConfig == null) {
                    listener.onRetry();
                    notifyHidden();
                    return;
                }
                handleLoadResult(popConfig);
                break;
            case 202:
                if (popConfig == null) {
                    listener.onRetry();
                    notifyHidden();
                    break;
                }
                // 必须展示的弹窗：直接展示并停止心跳
                PopupNotice offlinePopup = popConfig.popupOne;
                // A must-show popupOne goes out first and ends this handling without the countdown
                // steps.
                if (offlinePopup != null && offlinePopup.must) {
                    listener.onStart();

                    listener.dispatchEvent(offlinePopup, popConfig.otherPopups);
                    handled = true;
                    notifyHidden();
                    break;
                }
                // tipShown limits the countdown and load handling of 202 to once until reset.
                if (!tipShown) {
                    // 如果是倒数计时中，加入倒数计时
                    PopConfig.Countdown countDown = popConfig.countdown;
                    offlinePopup = popConfig.offlinePopup;
                    if (offlinePopup != null && countDown != null) {
                        listener.onRequestResult(offlinePopup, popConfig.otherPopups, countDown, popConfig.timeRemaining);
                    }
                    handleLoadResult(popConfig);
                    tipShown = true;
                }
                break;
            case 203:
                if (popConfig == null) {
                    notifyHidden();
                    return;
                }
                handleLoadResult(popConfig);
                // 取消倒计时
                listener.onCanceled();
                break;
            case 402:
                // 清空 token，下次请求不带 token
                token = "";
                break;
            default:
                break;
        }
        // 清空存储的时长
        AntiPrefs.putInt2(getUid(), 0);
    }

    /**
     * 处理返回状态码，必要时弹出重试提示
     *
     * @param verified   是否验证成功
     * @param forceShow  是否强制显示
     * @param resultCode 返回状态码
     */
    private void handleRetryCode(boolean verified, boolean forceShow, int resultCode) {
        if (dialog != null) {
            // Any previous retry dialog is dismissed (after 800 ms) before the new result is
            // judged.
            dialog.dismiss();
            dialogShown = false;
        }
        // 服务端正常返回时重置重试次数
        if (resultCode == 100 || resultCode == 200 || resultCode == 201
                || resultCode == 202 || resultCode == 203) {
            // Example: a failure left retryCount at 2 and a 200 now resets it to 0.
            retryCount = 0;
        } else {
            handleRetry(verified, forceShow);
        }
    }

    /**
     * 请求失败的处理
     *
     * @param verified  是否验证通过
     * @param forceShow 是否强制显示
     */
    private void handleRetry(boolean verified, boolean forceShow) {
        ConfigModel.HealthConfig health = getSession().getConfig().health;
        // 关掉 health 功能
        if (!health.switched) {
            // With health off, failures clear the login state and no dialog is shown.
            LoginResults.clearLoginState();
            return;
        }
        // A server-verified result never counts as a failure.
        if (verified) return;

        // Capped at failTimes. With failTimes = 3 the dialog first appears on the third failure,
        // and because the count stays at 3 it appears again on each later failure until a success
        // resets it.
        if (retryCount < getSession().getConfig().health.failTimes) retryCount++;

        // 强制显示或达到失败次数时弹窗
        if (forceShow || retryCount == health.failTimes) {
            // Without button config the dialog shows with no button labels or actions.
            if (health.buttons == null) {
                showRetryDialog(forceShow, null, null, null, null);
                return;
            }

            if (health.buttons.length > 1) {
                String exitPopup = null, negativeName = null, killProcess = null, topName = null;
                // buttons[0] becomes the negative button and buttons[1] the positive one; name is
                // the label and action is the string handled in handleDialogAction.
                ConfigModel.HealthConfig.ButtonEntity button2 = health.buttons[0];
                ConfigModel.HealthConfig.ButtonEntity button1 = health.buttons[1];
                if (button2 != null) {
                    exitPopup = button2.name;
                    negativeName = button2.action;
                }
                if (button1 != null) {
                    killProcess = button1.name;
                    topName = button1.action;
                }
                showRetryDialog(forceShow, exitPopup, killProcess, negativeName, topName);
                return;
            }
            // One button fills only the negative side; an empty array shows no dialog at all.
            if (health.buttons.length > 0) {
                String exitPopup = null, negativeName = null;
                ConfigModel.HealthConfig.ButtonEntity button2 = health.buttons[0];
                if (button2 != null) {
                    exitPopup = button2.name;
                    negativeName = button2.action;
                }
                showRetryDialog(forceShow, exitPopup, null, negativeName, null);
            }
        }
    }

    private void showRetryDialog(final boolean forceShow, String exitButton, final String killProcessButton,
                                 final String exitWay, final String killProcessWay) {
        ConfigModel.HealthConfig health = getSession().getConfig().health;
        AbsDialog.Params params = new AbsDialog.Params().setTitle2(health.title)
                .setNegativeButton(exitButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleDialogAction(forceShow, exitWay, dialog);
                    }
                })
                .setPositiveButton(killProcessButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleDialogAction(forceShow, killProcessWay, dialog);
                    }
                });

        // Kept in the field so the next handleRetryCode can dismiss it.
        dialog = new DelayedDismissConfirmDialog(getSession().getActivity(), params, health.content);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // dialogShown is set on show and cleared in handleRetryCode.
                dialogShown = true;
            }
        });
        dialog.show();
    }

    private void handleDialogAction(boolean forceShow, String killProcessWay, DialogInterface dialog) {
        switch (killProcessWay) {
            case "retry":
                // Resends with the user, token mode and callback of the most recent request.
                sendRequest(user, withToken, forceShow, callback);
                break;
            case "kill_process":
                // The anti-cheat component is destroyed before the app exits.
                getSession().getAntiCheat().destroy();
                AppUtils.exitApp(getSession().getActivity());
                break;
            case "exit_popup":
                dialog.dismiss();
                break;
            default:
                break;
        }
    }

    private void notifyHidden() {
        listener.onDismissed();
    }

    private OperateSession getSession() {
        return OperateSession.getInstance();
    }

    void restartHeartbeat() {
        // Uses the session's current user, sends the token, does not force the dialog and has no
        // callback.
        sendRequest(getSession().getUserModel(), true, false, null);
    }

    void requestHeartbeat(final UserModel user, final boolean withToken, final boolean retry,
                          final ResultCallback<PopConfig> callback) {
        sendRequest(user, withToken, retry, callback);
    }

    void requestHeartbeatSilently(final UserModel user, final ResultCallback<PopConfig> callback) {
        // Sends without a token and forces the retry dialog on any failure.
        sendRequest(user, false, true, callback);
    }

    boolean checkUidChanged() {
        UserModel userModel = getSession().getUserModel();
        String newUid = userModel.uid;
        Logger.errorFormat("olduid=%s,newUID=%s", lastUid, newUid);
        // An empty uid leaves lastUid and the token unchanged.
        if (TextUtils.isEmpty(newUid)) return false;

        long uid = Long.parseLong(newUid);
        // Example: lastUid -1 and uid "1001" return true and clear the token; a second call with
        // "1001" returns false.
        if (lastUid != uid) {
            lastUid = uid;
            token = "";
            return true;
        }
        return false;
    }

    /**
     * 展示暂存的气泡
     */
    void flushPendingBubble(Map<String, Object> params) {
        // Clearing handled lets later popupTwo bubbles be shown directly instead of held.
        handled = false;

        if (pendingBubble != null) listener.dispatchEvent(pendingBubble, params);
        pendingBubble = null;
        listener.onRetry();
    }

    void reset() {
        // Returns to the state of a fresh instance except interval, retryCount and the stored
        // request fields.
        token = "";
        lastUid = -1;
        handled = false;
        pendingBubble = null;
        tipShown = false;
    }

    String getUid() {
        return String.valueOf(lastUid);
    }

    /**
     * 延迟 0.8s 关闭的确认弹窗
     */
    private static class DelayedDismissConfirmDialog extends ConfirmDialog {

        public DelayedDismissConfirmDialog(Activity a, AbsDialog.Params params, CharSequence content) {
            super(a, params, content);
        }

        @Override
        public void dismiss() {
            // Dismissal runs 800 ms later on a Handler created on the calling thread, so the
            // dialog stays visible briefly after a button action.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    DelayedDismissConfirmDialog.super.dismiss();
                }
            }, 800);
        }
    }
}

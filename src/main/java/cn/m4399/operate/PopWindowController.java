/*
 * Drives the floating ball, held in `popWindow` as a `LoginPresenter`, and the user center dialog
 * from login changes pushed through `update`. A first uid creates the ball and shows a hidden
 * warm-up user center dialog. It also starts the red dot and coupon requests. The coupon reply
 * triggers the complaint check, and the complaint reply triggers the notice request, each of which
 * may put a prompt on the ball. An empty uid destroys the ball and drops the dialog. `couponShown`
 * and `complaintShown` limit their prompts to once per login, while `BallPrefs` keeps read and
 * seen marks beyond that. Callbacks recheck `popWindow` for null, since a logout can clear it
 * while requests are in flight.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.extension.index.UserCenterHtmlDialog;
import cn.m4399.operate.provider.ComplaintProvider;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpResponse2;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Registers itself as an observer on construction. It is also the ball's close listener, and
 * `onClose` opens the user center.
 */
public class PopWindowController implements DialogHelper.OnCloseListener, Observer {
    /**
     * Reused between openings while its page stays loaded; `showDialogDelayed` replaces it with
     * the warm-up instance.
     */
    UserCenterDialog userCenterDialog;

    LoginPresenter popWindow;
    /**
     * Uid of the user the ball was built for, null while logged out; it tells a first login apart
     * from an account switch.
     */
    private String currentUid;
    /**
     * Time of the last user center dismissal, 0 until the first one; used for the reopen interval
     * report.
     */
    private long dismissTimestamp;
    boolean couponShown = false;
    boolean complaintShown = false;
    private FabGate guideHelper;
    /**
     * True after a manual open through `showUserCenterManually` and false after a ball open; while
     * true, `handleFabState` does nothing.
     */
    private boolean suppressAutoShow = false;

    public PopWindowController(Observable observable) {
        observable.addObserver(this);
    }

    /**
     * Reports event 5 on every opening.
     */
    private void showUserCenter() {
        StatReporter.report(5);

        // A dialog whose page has loaded is reused, so its page survives reopening; otherwise a
        // fresh one is built with the session activity and `assist.enterUrl`.
        if (userCenterDialog == null || !userCenterDialog.isPageLoaded()) {
            userCenterDialog = new UserCenterDialog(getProvider().getActivity(),
                    getProvider().getConfig().assist.enterUrl, "", false);
        }
        // Closes any showing instance first so the following `show()` starts from a dismissed
        // state.
        if (userCenterDialog.isShowing()) {
            userCenterDialog.dismiss();
        }
        // The listener fires on a later dismissal, so the timestamp read below still belongs to
        // the previous dismissal.
        userCenterDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissTimestamp = System.currentTimeMillis();
            }
        });
        userCenterDialog.setOpened(false);
        userCenterDialog.show();
        // Opening the center hides the ball's prompt marker, hides the ball and starts the
        // presenter's tracking.
        popWindow.setPromptVisible(false);
        popWindow.hideAll(true);
        popWindow.startTracking();

        // Reports event 97 with the time since the last dismissal. For example, a dismissal at
        // 10000 ms and a reopen at 25000 ms sends "15000". The very first opening has a timestamp
        // of 0 and sends nothing.
        if (dismissTimestamp != 0) {
            JSONObject json = new JSONObject();
            try {
                json.put("duration", String.valueOf(System.currentTimeMillis() - dismissTimestamp));
            } catch (Exception e) {
                e.printStackTrace();
            }
            StatReporter.report(97, json.toString());
        }
    }

    /**
     * With the assist switch off, no ball is built at all.
     */
    private void createPopWindow() {
        if (!getProvider().getConfig().assist.switched) {
            return;
        }
        if (popWindow != null) { // 先销毁再创建
            popWindow.onStop();
        }

        try {
            // The configured pop position's ordinal goes in through `setDuration`, and the logo
            // style through `setGravity`.
            DialogHelper.ActivityBuilder builder = DialogHelper.builder(getProvider().getActivity())
                    // 吸附位置
                    .setDuration(OperateCenter.getInstance().getConfig().getPopWinPosition().ordinal())
                    // logo样式
                    .setGravity(OperateCenter.getInstance().getConfig().getPopLogoStyle());
            popWindow = new LoginPresenter(builder);
            popWindow.show();
            // The close listener is set only after `show()`, and the prompts and data loading
            // below assume `popWindow` is already assigned.
            popWindow.setCloseListener(this);

            showCloseFabPrompt();

            loadInitialData();

            guideHelper = new FabGate();
            guideHelper.attach(getProvider().getActivity());
            showDialogDelayed();
        } catch (Exception e) {
            new ErrorReporter().setAction("operate.popwindow.create")
                    .setThrowable(e).report();

            e.printStackTrace();
        }
    }

    /**
     * `new Handler()` binds to the calling thread's `Looper`, so this must run on a thread that
     * has one. After 100 ms a dialog built with the last argument true is shown with an invisible
     * decor view. After another 100 ms it is dismissed and made visible again.
     */
    private void showDialogDelayed() {
        // 不可见地显示用户中心对话框，随后关闭并恢复可见
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                userCenterDialog = new UserCenterDialog(getProvider().getActivity(),
                        getProvider().getConfig().assist.enterUrl, "",true);
                userCenterDialog.getWindow().getDecorView().setVisibility(View.INVISIBLE);
                userCenterDialog.show();
                // A logout within the 100 ms clears the field, so the warm-up dialog is kept here.
                final UserCenterDialog warmUp = userCenterDialog;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        warmUp.dismiss();
                        warmUp.getWindow().getDecorView().setVisibility(View.VISIBLE);
                    }
                },100);
            }
        }, 100);
    }

    /**
     * Nulling the field lets pending callbacks see no ball and stop. Detaching the close listener
     * keeps the stopped presenter from calling back.
     */
    private void destroyPopWindow() {
        if (popWindow == null) {
            return;
        }
        popWindow.onStop();
        popWindow.setCloseListener(null);
        popWindow = null;

        // `guideHelper` was attached in `createPopWindow` and is released together with the ball.
        guideHelper.release();
    }

    private void loadInitialData() {
        // On success, and only while the ball still exists, the prompt marker is shown.
        new RedDotChecker().requestRedDot(new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (popWindow == null || !result.success()) return;

                popWindow.setPromptVisible(true);
            }
        });
        // Starts right after the red dot request without waiting for it; the later requests hang
        // off this one's reply.
        requestCouponInfo();
    }

    private void requestCouponInfo() {
        getProvider().getCoupon().fetch(new ResultCallback<HttpResponse2>() {
            @Override
            public void onResult(AlResult<HttpResponse2> result) {
                // Only a body JSON whose "code" is 200 counts as a coupon; a missing code reads as
                // 0.
                if (result.data() != null
                        && result.data().getBodyJson() != null
                        && result.data().getBodyJson().optInt("code", 0) == 200) {
                    if (!couponShown) {
                        // The flag is set before the null check below, and that check's `return`
                        // also skips the complaint request at the end of this callback.
                        couponShown = true;

                        int delaySeconds = getProvider().getCoupon().getDelaySeconds();
                        if (popWindow == null) return;
                        String prompt;
                        // Minutes round down with a floor of 1. For example, 150 s gives 2, 90 s
                        // gives 1 and 30 s gives 0, which is raised to 1. A delay of exactly 0
                        // uses the immediate-receive text instead.
                        int minutes = delaySeconds / 60;
                        if (minutes == 0) {
                            minutes = 1;
                        }
                        if (delaySeconds == 0) {
                            prompt = ResourceUtils.getString3(
                                    ResourceUtils.getStringId("m4399_ope_fab_delay_coupon_receive"));
                        } else {
                            prompt = ResourceUtils.getFormattedString(
                                    ResourceUtils.getStringId("m4399_ope_fab_delay_prompt"), minutes);
                        }

                        // 优惠券提示
                        popWindow.showPrompt(
                                new DialogHelper.DialogConfigBuilder().setMessage(prompt).setCancelable(true)
                                        .build(), new DialogHelper.OnConfirmListener() {
                                    // Confirming opens a separate user center dialog on
                                    // `coupon.myEnterUrl`; the shared `userCenterDialog` field is
                                    // not touched.
                                    @Override
                                    public void onConfirm() {
                                        // 启动优惠券页面
                                        new UserCenterDialog(getProvider().getActivity(),
                                                getProvider().getConfig().coupon.myEnterUrl, "", false).show();
                                    }
                                });
                    }
                }
                // The complaint check follows every coupon reply, found or not.
                requestComplaintCheck();
            }
        });
    }

    final void requestComplaintCheck() {
        new ComplaintProvider().fetchComplaintInfo(new ResultCallback<ExchangeResponse>() {
            @Override
            public void onResult(AlResult<ExchangeResponse> result) {
                // The notice request is started before anything else, so it runs whether or not
                // the complaint check succeeded or the ball exists.
                requestNotice();

                if (popWindow == null || !result.success()) return;
                // A successful result is assumed to carry data with an "id".
                final String msgID = result.data().getData().optString("id");

                // Shows the complaint prompt once per login, and only when BallPrefs does not
                // report this message id as read.
                if (!complaintShown && !new BallPrefs().isMsgRead(msgID)) {
                    // 投诉消息提示
                    popWindow.showPrompt(new DialogHelper.DialogConfigBuilder()
                                    .setMessage(ResourceUtils.getString3(
                                            ResourceUtils.getStringId("m4399_ope_fab_msg_prompt")))
                                    .setCancelable(true).setOutsideCancelable(true)
                                    .build(),
                            new DialogHelper.OnConfirmListener() {
                                // Confirming reports event 3 and opens the complaint list for this
                                // message id.
                                @Override
                                public void onConfirm() {
                                    StatReporter.report(3);

                                    showComplaintList(msgID);
                                }
                            });

                    popWindow.setPromptVisible(true);
                    // Set only after a prompt is shown. Until then, later checks from
                    // `handleFabState` can still prompt for an unread message.
                    complaintShown = true;
                } else if (new BallPrefs().shouldShowBall()) {
                    // With no new complaint prompt, the marker still shows when
                    // `BallPrefs.shouldShowBall()` says so.
                    popWindow.setPromptVisible(true);
                }
            }
        });
    }

    final void requestNotice() {
        new NoticeApi().request(new ResultCallback<ExchangeResponse>() {
            @Override
            public void onResult(AlResult<ExchangeResponse> result) {
                if (!result.success()) {
                    return;
                }

                final ExchangeResponse response = result.data();
                String time = response.getData().optString("time");
                // Called before the null check, so the mark for this "time" is recorded even when
                // no ball exists. A true return skips the prompt.
                boolean shown = new BallPrefs().checkAndMarkPrompt(time);
                if (popWindow == null || shown) return;

                // The notice can be dismissed with the cancel control only when it has a URL, and
                // it can always be closed by touching outside.
                popWindow.showPrompt(new DialogHelper.DialogConfigBuilder()
                                .setTitle(response.getData().optString("title"))
                                .setMessage(response.getData().optString("content"))
                                .setCancelable(!TextUtils.isEmpty(response.getData().optString("url")))
                                .setOutsideCancelable(true)
                                .build(),
                        new DialogHelper.OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                // Confirming reports event 4 and opens the notice URL with an
                                // `ACTION_VIEW` intent through the session activity, if one is
                                // attached.
                                StatReporter.report(4);

                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(response.getData().optString("url")));

                                Activity activity = getProvider().getActivity();
                                if (activity != null) {
                                    activity.startActivity(intent);
                                }
                            }
                        });
            }
        });
    }

    private void showCloseFabPrompt() {
        // 关闭悬浮访问提示
        if (new BallPrefs().takeFirstCreateBall()) {
            popWindow.showPrompt(new DialogHelper.DialogConfigBuilder()
                    .setTitle(ResourceUtils.getString3(
                            ResourceUtils.getStringId("m4399_ope_fab_close_prompt")))
                    .setMessage(ResourceUtils.getString3(
                            ResourceUtils.getStringId("m4399_ope_fab_close_prompt_content")))
                    .build());
        }
    }

    private void showComplaintList(final String msgID) {
        // Asks for the "complaintList" page URL before opening anything.
        new ComplaintProvider().fetchGameUrl("complaintList", new ResultCallback<ExchangeResponse>() {
            @Override
            public void onResult(AlResult<ExchangeResponse> result) {
                if (result.success()) {
                    ExchangeResponse response = result.data();
                    new UserCenterHtmlDialog(getProvider().getActivity(),
                            ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_uc_information_center")),
                            response.getData().optString("url")).show();

                    // Only after the page opens are the ball click and this message id saved as
                    // read. This stops `requestComplaintCheck` from prompting for the same id
                    // again.
                    new BallPrefs().markBallClicked();
                    new BallPrefs().saveReadMsg(msgID);

                    // 隐藏私信提示
                    if (popWindow != null) {
                        popWindow.setPromptVisible(false);
                    }
                } else {
                    // A failed URL fetch shows a network error toast and leaves the read marks
                    // unchanged.
                    ActivityUtils.showToastRes(ResourceUtils.getStringId("m4399_ope_coupon_network_abnormal"));
                }
            }
        });
    }

    final OperateSession getProvider() {
        return OperateSession.getInstance();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only `UserModel` payloads are handled; anything else is ignored.
        if (data instanceof UserModel) {
            final UserModel model = (UserModel) data;

            // An empty uid means logout: the dialog reference and uid are cleared and the ball is
            // destroyed.
            if (TextUtils.isEmpty(model.uid)) {
                userCenterDialog = null;
                currentUid = null;
                destroyPopWindow();
            } else {
                // First login after a logout builds the ball and resets both once-per-login flags.
                if (currentUid == null) {
                    currentUid = model.uid;
                    createPopWindow();
                    couponShown = false;
                    complaintShown = false;
                } else if (!TextUtils.equals(model.uid, currentUid)) {
                    // On an account switch the ball is kept and the flags are not reset. Marking
                    // the page unloaded makes the next `showUserCenter` build a fresh dialog
                    // instead of showing the old account's page.
                    currentUid = model.uid;
                    if (userCenterDialog != null && userCenterDialog.isShowing()) {
                        popWindow.hideAll(true);
                    }
                    // 切换账号后默认关闭网页
                    if (userCenterDialog != null) {
                        userCenterDialog.setPageLoaded(false);
                    }
                }
            }
            // Runs after every handled change; after a logout `popWindow` is already null and this
            // is skipped.
            if (popWindow != null) {
                popWindow.hideAll(false);
            }
        }
    }

    public void showUserCenterManually() {
        // Opening by hand works only while the ball is showing, and it blocks `handleFabState`
        // until the ball is used.
        if (!isPopWindowShowing()) return;

        suppressAutoShow = true;
        showUserCenter();
    }

    @Override
    public void onClose() {
        // Opening from the ball lifts the manual-open block and records a ball click before
        // showing the center.
        suppressAutoShow = false;
        new BallPrefs().markBallClicked();

        showUserCenter();
    }

    public boolean isPopWindowShowing() {
        // Both a presenter and its own shown state are needed.
        return popWindow != null && popWindow.isShown();
    }

    /**
     * The user touched the user center's page.
     */
    public void onUserTouch() {
        // Forwards the touch to the ball as `markResumed()`; without a ball it is ignored.
        if (popWindow != null) {
            popWindow.markResumed();
        }
    }

    /**
     * 恢复悬浮球显示
     */
    public void showFab() {
        if (popWindow != null) {
            popWindow.showAll();
        }
    }

    public void onResumeCheck() {
        // `getRunningTasks(1)` is deprecated and, on newer Android versions, returns only the
        // caller's own tasks. The code reads the first entry of that list.
        ActivityManager manager = (ActivityManager) getProvider().getActivity().getSystemService(
                Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        ActivityManager.RunningTaskInfo task = tasks.get(0);
        // 悬浮按钮在应用是否隐藏
        if (task.topActivity.getClassName()
                .equals(getProvider().getActivity().getClass().getName())) {
            // Runs only when the task's top activity has the same class as the session activity.
            if (popWindow != null) {
                popWindow.showAll();
            }
            refreshPopWindow();
        }

    }

    /**
     * 显示popWindow
     */
    public void refreshPopWindow() {
        // 校验popWindow是否显示
        if (isPopWindowShowing()) return;
        // Rebuilds the fab state only when it is not already showing. The re-show ends the timing
        // of the user center's visible time.
        if (popWindow != null) {
            // Reset comes first, then `show()`, then the visibility change with both flags false.
            popWindow.reset();
            popWindow.show();
            popWindow.onVisibilityChanged(false, false);
        }
    }

    /**
     * An anti-addiction dialog now covers the game: the ball's prompts are dropped, unless the
     * user center is open.
     */
    public void onAuthDialogCreated() {
        // When the user center is open its prompts are kept; otherwise the ball's toasts are
        // cleared.
        if (popWindow != null
                && (userCenterDialog == null || !userCenterDialog.isShowing())) {
            popWindow.clearToasts();
        }
    }

    public void handleFabState(boolean open) {
        // Does nothing without a ball, or while a manual open is blocking it.
        if (popWindow == null) return;

        if (suppressAutoShow) return;

        if (open) {
            popWindow.showAll();
        } else {
            // Closing re-runs the complaint check, which in turn requests the notice again.
            requestComplaintCheck();
        }
    }

    public Pair<Integer, Integer> getFabPosition() {
        if (popWindow != null) {
            return popWindow.getPosition();
        }

        // Without a ball the position is reported as (0, 0).
        return new Pair<>(0, 0);
    }

    public void hideFab() {
        if (popWindow != null) {
            // Passes false to `hideAll`, as `update` does, whereas `showUserCenter` passes true.
            popWindow.hideAll(false);
        }
    }
}

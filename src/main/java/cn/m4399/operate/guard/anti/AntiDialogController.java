/*
 * Shows the anti-addiction popups on the session's current activity and carries out the button
 * actions chosen on them. The field dialog holds the latest policy, guest or manual-check dialog,
 * and each of those show methods dismisses the previous one first, so only one of them stays on
 * screen. Popups are found by key in a shared extras map: a finished countdown hands its popup to
 * dispatchAction, and a "new_popups" button opens the next one through dispatchPopupAction. The
 * current dialog is passed along as the parent of the next, which lets "pop_back" show it again. A
 * touch listener shared by all the dialogs opens the user center when a touch lands near the
 * floating icon.
 */
package cn.m4399.operate.guard.anti;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.BubbleNotice;
import cn.m4399.operate.CloseButtonInfo;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.GuestAuthConfig;
import cn.m4399.operate.LinkInfo;
import cn.m4399.operate.LoginInitializer;
import cn.m4399.operate.ManualCheckPopup;
import cn.m4399.operate.NoticeItem;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PopConfig;
import cn.m4399.operate.PopupInfo;
import cn.m4399.operate.PopupNotice;
import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.account.LoginResults;
import cn.m4399.operate.component.BannerView;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.HtmlDialogHelper;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.Map;

/**
 * Dialog model controller
 */
class AntiDialogController {
    /** Dialog reference */
    private Dialog dialog;
    /**
     * Receives the popups that dispatchAction forwards after a countdown, and the extras update
     * after a successful "exit_popup" heartbeat.
     */
    private final GameEventCallback model;
    /**
     * Non-null while a countdown dialog is showing; showSessionDialog checks it to refuse a second
     * countdown, and dismissSessionDialog clears it.
     */
    private CountdownProgressDialog sessionDialog;
    /**
     * Icon hit-box size in pixels, worked out once from 100dp by resetDialogSize; it stays 0 until
     * one of the three dialog show methods has run.
     */
    private int iconSize;
    /**
     * Package-private because BubbleCallback reads it when banner content arrives.
     */
    BannerView bubble;
    /**
     * Passed to every dialog and banner shown here, so a touch that falls through a popup onto the
     * floating icon still opens the user center.
     */
    private final TouchListener touchListener =
            new TouchListener() {
                @Override
                public void handleTouch(MotionEvent event) {
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();
                    Pair<Integer, Integer> iconXY =
                            OperateSession.getInstance().getAuthHelper().getFabPosition();
                    // A missing coordinate counts as 0, and a position of (0, 0) is treated as no
                    // icon, so the touch is ignored.
                    int iconX = iconXY.first == null ? 0 : iconXY.first;
                    int iconY = iconXY.second == null ? 0 : iconXY.second;
                    if (iconX == 0 && iconY == 0) {
                        return;
                    }
                    // The box reaches a third of iconSize left of and above the icon and a full
                    // iconSize right and below; with iconSize 200 and the icon at (500, 300), x
                    // must lie in 434..700 and y in 234..500, both ends excluded. While iconSize
                    // is 0 no point can match.
                    if (x > (iconX - iconSize / 3)
                            && x < (iconX + iconSize)
                            && y > (iconY - iconSize / 3)
                            && y < (iconY + iconSize)) {
                        OperateSession.getInstance().getAuthHelper().showUserCenterManually();
                    }
                }
            };

    AntiDialogController(GameEventCallback model) {
        this.model = model;
    }

    /** Send broadcast */
    private void sendCloseBroadcast(Activity activity) {
        // Broadcast before each policy popup so that receivers registered for this action can
        // close their own dialogs.
        Intent intent = new Intent(CloseDialog.CLOSE_ACTION);
        activity.sendBroadcast(intent);
    }

    /**
     * Reads the field into a local first. If dismiss throws, the error is printed and the field
     * keeps its value, so showSessionDialog keeps refusing new countdowns until a later call
     * succeeds.
     */
    private void dismissSessionDialog() {
        try {
            CountdownProgressDialog dialog = sessionDialog;
            if (dialog != null) {
                dialog.dismiss();
                sessionDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point after a countdown ends. A null map, a missing key or an unknown value type does
     * nothing. Every type except BubbleNotice suspends the heartbeat before the popup is handed
     * on. NoticeItem is shown directly, with no parent dialog, and the other types go to the
     * model.
     */
    private void dispatchAction(Map<String, Object> extras, String key) {
        Activity activity = OperateSession.getInstance().getActivity();
        if (extras == null || !extras.containsKey(key)) {
            return;
        }
        Object object = extras.get(key);
        if (object instanceof GuestAuthConfig) {
            OperateSession.getInstance().getAntiCheat().setHeartbeatSuspended(true);
            model.dispatchEvent((GuestAuthConfig) object, extras);
        } else if (object instanceof BubbleNotice) {
            model.dispatchEvent((BubbleNotice) object, extras);
        } else if (object instanceof NoticeItem) {
            OperateSession.getInstance().getAntiCheat().setHeartbeatSuspended(true);
            showVisitorDialog(activity, null, extras, (NoticeItem) object);
        } else if (object instanceof PopupNotice) {
            OperateSession.getInstance().getAntiCheat().setHeartbeatSuspended(true);
            model.dispatchEvent((PopupNotice) object, extras);
        } else if (object instanceof ManualCheckPopup) {
            OperateSession.getInstance().getAntiCheat().setHeartbeatSuspended(true);
            model.dispatchEvent((ManualCheckPopup) object, extras);
        }
    }

    /**
     * Besides setting iconSize lazily, it dismisses the dialog held in the field so the caller can
     * replace it; the field itself is left set until the caller overwrites it.
     */
    private void resetDialogSize(Activity activity) {
        if (iconSize <= 0) {
            iconSize =
                    (int)
                            TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP,
                                    100,
                                    activity.getResources().getDisplayMetrics());
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * parent is the dialog whose button was pressed, and grandparent is the dialog that opened it
     * through "new_popups".
     */
    private void handleButtonAction(
            final Activity activity,
            final Dialog parent,
            final Dialog grandparent,
            CloseButtonInfo button,
            final Map<String, Object> extras) {
        // Actions not listed here are ignored. parent and grandparent may be null for some
        // callers, so each action skips whichever is missing.
        switch (button.action) {
            // Stops the anti-cheat before the process exits so it issues no more requests.
            case "kill_process": // Close the game and exit
                OperateSession.getInstance().getAntiCheat().destroy();
                AppUtils.exitApp(OperateSession.getInstance().getActivity());
                break;
            case "switch_account": // Finish and switch accounts
                loginThenDismiss(activity, parent, grandparent);
                break;
            case "exit_game": // Log out and close the dialogs
                // Records the current user's validity and data through LoginInitializer before
                // logout changes the session.
                UserModel user = OperateSession.getInstance().getUserModel();
                LoginInitializer.markInitialized(user.isValid(), user.toUser());
                OperateCenter.getInstance().logout();
                dismissBoth(parent, grandparent);
                OperateSession.getInstance().getAntiCheat().destroy();
                // Also broadcasts a close for any HTML dialogs, so they do not outlive the logout.
                HtmlDialogHelper.sendCloseHtmlBroadcast(activity);
                break;
            case "go_to_gamebox": // Forum
                new GameBoxLauncher().withForum().showOnUiThread(OperateSession.getInstance().getActivity());
                break;
            // Opens the auth dialog through AuthFlow and leaves the current dialogs open.
            case "wssfxx":
                AuthFlow.showAuthDialog(activity);
                break;
            // The grandparent was dismissed when it opened this dialog, and show brings it back.
            // With no grandparent, as for policy popups and the bubble, this only closes the
            // current dialog.
            case "pop_back": // Return to the previous Dialog after closing the current one
                if (parent != null) {
                    parent.dismiss();
                }
                if (grandparent != null) {
                    grandparent.show();
                }
                break;
            case "exit_popup": // Close the current Dialog
                // The progress dialog covers the heartbeat request. On a failed login result a
                // toast shows the message and the popups stay open; otherwise the model gets the
                // extras, both dialogs close, and a login or pending result also clears the stored
                // login state.
                final ProgressDialog progressDialog =
                        ProgressDialog.createAndShow(activity, ResourceUtils.getStringId("m4399_ope_loading"));
                OperateSession.getInstance()
                        .getAntiCheat()
                        .requestHeartbeat(
                                OperateSession.getInstance().getUserModel(),
                                true,
                                false,
                                new ResultCallback<PopConfig>() {
                                    @Override
                                    public void onResult(AlResult<PopConfig> result) {
                                        progressDialog.dismiss();
                                        if (LoginResults.isLoginFailed(result)) {
                                            ActivityUtils.showToast(result.message());
                                            return;
                                        }
                                        model.updateExtras(extras);
                                        dismissBoth(parent, grandparent);
                                        if (LoginResults.isLoginOrPending(result)) {
                                            LoginResults.clearLoginState();
                                        }
                                    }
                                });
                break;
            // The next popup is built first, with the current dialog as its parent, and then both
            // current dialogs are dismissed. The new popup keeps its reference to the current one
            // so that "pop_back" can show it again.
            case "new_popups": // Show the popup referenced by the button
                dispatchPopupAction(activity, parent, extras, button.nextKey);
                dismissBoth(parent, grandparent);
                break;
        }
    }

    private void dismissBoth(Dialog parent, Dialog grandparent) {
        if (parent != null) {
            parent.dismiss();
        }
        if (grandparent != null) {
            grandparent.dismiss();
        }
    }

    /**
     * The dialogs close only after a successful bind; on failure they stay open so the user can
     * choose again.
     */
    private void loginThenDismiss(
            final Activity activity, final Dialog parent, final Dialog grandparent) {
        AccountApi.bindWithAgreement(
                activity,
                23,
                new ResultCallback<UserModel>() {
                    @Override
                    public void onResult(AlResult<UserModel> result) {
                        if (result.success()) {
                            dismissBoth(parent, grandparent);
                        }
                    }
                });
    }

    /** Show the popup stored under the given key */
    private void dispatchPopupAction(
            Activity activity, Dialog dialog, Map<String, Object> extras, String key) {
        // Same lookup as dispatchAction, but it does not suspend the heartbeat and shows the popup
        // here rather than through the model. The given dialog becomes the new popup's parent.
        if (extras == null || !extras.containsKey(key)) {
            return;
        }
        Object object = extras.get(key);
        if (object instanceof GuestAuthConfig) {
            showPopupInUI((GuestAuthConfig) object, extras, dialog);
        } else if (object instanceof BubbleNotice) {
            showBubbleInUI((BubbleNotice) object, extras);
        } else if (object instanceof NoticeItem) {
            showVisitorDialog(activity, dialog, extras, (NoticeItem) object);
        } else if (object instanceof PopupNotice) {
            showDialogInUI((PopupNotice) object, extras);
        } else if (object instanceof ManualCheckPopup) {
            showTwoButtonDialog((ManualCheckPopup) object, extras, dialog);
        }
    }

    /**
     * Not stored in the dialog field and does not dismiss the previous one. The button handlers
     * receive the tip dialog itself as the parent and the given dialog as the grandparent.
     */
    private void showVisitorDialog(
            final Activity activity,
            final Dialog dialog,
            final Map<String, Object> extras,
            final NoticeItem notice) {
        new AntiTipDialog(
                        activity,
                        notice,
                        new AbsDialog.Params()
                                .setLayoutRes(ResourceUtils.getLayoutId("m4399_ope_aga_visitor_dialog"))
                                .setWidthRes(ResourceUtils.getDimenId("m4399_ope_dialog_width_big"))
                                .setNegativeButton(
                                        notice.getNegativeText(),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface face, int which) {
                                                handleButtonAction(
                                                        activity,
                                                        (AntiTipDialog) face,
                                                        dialog,
                                                        notice.negativeButton(),
                                                        extras);
                                            }
                                        })
                                .setPositiveButton(
                                        notice.getPositiveText(),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface face, int which) {
                                                handleButtonAction(
                                                        activity,
                                                        (AntiTipDialog) face,
                                                        dialog,
                                                        notice.positiveButton(),
                                                        extras);
                                            }
                                        }))
                .setTouchListener(touchListener)
                .show();
    }

    /** Open the link in the game box when available, otherwise in an in-app web page */
    void openEntity(Activity activity, LinkInfo entity) {
        // A dead activity or a null link is logged and ignored.
        if (!PackageUtils.isActivityAlive(activity)) {
            Logger.forceError("WARNING:  error for activity is null");
            return;
        }
        if (entity == null) {
            Logger.forceError("WARNING:  error for entity is null");
            return;
        }
        // The external router is used only when its action resolves in the target package and the
        // link carries a non-zero toolId. Otherwise the page at entity.url opens in-app as a
        // full-screen fragment in OperateActivity.
        if (PackageUtils.canResolveActionInPackage(
                        "com.m4399.gamecenter.action.ROUTER", "com.m4399.gamecenter")
                && entity.toolId != 0) {
            new GameBoxLauncher()
                    .withToolWebview(entity.toolId, entity.title, entity.toolUrl)
                    .startGameBox(activity);
        } else {
            HtmlFullScreenFragment54.newBuilder()
                    .fragment(BBSFragment.class)
                    .url(entity.url)
                    .mode(1)
                    .title(entity.title)
                    .start(activity, OperateActivity.class);
        }
    }

    /** Pop-up dialog for strategic control */
    public void showDialogInUI(
            final PopupNotice info, final Map<String, Object> extras) {
        // A policy popup: it closes the previous dialog, broadcasts a close to others, and then
        // shows an AgaDialog. Tapping its link opens the linked entity. Its buttons pass no
        // grandparent, so it has no earlier dialog to return to.
        Logger.errorFormat("showDialogInUI->%s", info);
        final Activity activity = OperateSession.getInstance().getActivity();
        if (!PackageUtils.isActivityAlive(activity)) {
            Logger.logChunked("activity is null or isFinishing");
            return;
        }
        resetDialogSize(activity);
        sendCloseBroadcast(activity);
        dialog =
                new AgaDialog(
                                activity,
                                info,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openEntity(activity, info.link);
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface face, int q) {
                                        handleButtonAction(
                                                activity,
                                                (AgaDialog) face,
                                                null,
                                                info.negativeButton(),
                                                extras);
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface face, int p) {
                                        handleButtonAction(
                                                activity,
                                                (AgaDialog) face,
                                                null,
                                                info.positiveButton(),
                                                extras);
                                    }
                                })
                        .setListener(touchListener);
        // iconSize is already set by resetDialogSize, so the touch hit box is active for this
        // dialog.
        dialog.show();
    }

    /** Show guest popup */
    public void showPopupInUI(
            final GuestAuthConfig info, final Map<String, Object> extras, final Dialog parent) {
        // Returns silently if the activity is gone, and leaves the previous dialog showing in that
        // case.
        Activity activity = OperateSession.getInstance().getActivity();
        if (!PackageUtils.isActivityAlive(activity)) {
            return;
        }
        resetDialogSize(activity);
        // The listeners read the field dialog at click time rather than holding this instance, so
        // they act on whichever dialog the field holds then. The caller's parent becomes the
        // grandparent for "pop_back" and dismissal.
        dialog =
                new GuestAuthDialog(activity, info)
                        .setCloseListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        handleButtonAction(
                                                activity,
                                                dialog,
                                                parent,
                                                info.closeButton,
                                                extras);
                                    }
                                })
                        .setAccountListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        handleButtonAction(
                                                activity,
                                                dialog,
                                                parent,
                                                info.account,
                                                extras);
                                    }
                                })
                        .setTouchListener(touchListener);
        dialog.show();
    }

    /** Show two-button popup */
    public void showTwoButtonDialog(
            final ManualCheckPopup info, final Map<String, Object> extras, final Dialog parent) {
        Activity activity = OperateSession.getInstance().getActivity();
        if (!PackageUtils.isActivityAlive(activity)) {
            return;
        }
        resetDialogSize(activity);
        // Wired like the guest popup, with the close and account buttons of the manual-check info
        // and the caller's parent as grandparent.
        dialog =
                new AuthManualCheckDialog(activity, info)
                        .setCloseListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        handleButtonAction(
                                                activity, dialog, parent, info.closeButton, extras);
                                    }
                                })
                        .setAccountListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        handleButtonAction(
                                                activity, dialog, parent, info.accountInfo, extras);
                                    }
                                })
                        .setTouchListener(touchListener);
        dialog.show();
    }

    /**
     * A banner with no dialog chain. Its content is loaded through BubbleCallback, which later
     * opens the notice link when the banner is dismissed.
     */
    public void showBubbleInUI(final BubbleNotice info, final Map<String, Object> extras) {
        Activity activity = OperateSession.getInstance().getActivity();
        if (!PackageUtils.isActivityAlive(activity)) {
            return;
        }
        Logger.errorFormat("showBubbleInUI->%s", info);

        // BubbleCallback reads controller.bubble when its result arrives, so it uses whichever
        // banner this field holds at that moment.
        bubble =
                AntiBubbleBanner.createBubbleBanner(
                        activity, info, new BubbleCallback(this, activity, info));

        final CloseButtonInfo button = info.button;
        // The action button is added only when the button has an action; its text is parsed as
        // HTML.
        if (!TextUtils.isEmpty(button.action)) {
            bubble.setPositiveAction(
                    Html.fromHtml(button.text),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Bubbles have no dialog chain, so any action that touches parent or
                            // grandparent does nothing here.
                            handleButtonAction(activity, null, null, button, extras);
                            // The banner closes after the action, whatever the action did.
                            bubble.dismiss();
                        }
                    });
        }
    }

    /**
     * Show the countdown dialog
     *
     * @param info popup info
     */
    public void showSessionDialog(final PopupInfo info, final Map<String, Object> extras) {
        // Prevent showing it twice
        if (sessionDialog != null) {
            return;
        }

        // Unlike the other show methods, this does not check that the activity is alive. When the
        // countdown finishes, its callback first clears the countdown and then dispatches the
        // popup stored under info.popupId.
        sessionDialog =
                new CountdownProgressDialog(
                        OperateSession.getInstance().getActivity(),
                        info,
                        new ResultCallback<Void>() {
                            @Override
                            public void onResult(AlResult<Void> result) {
                                dismissSessionDialog();
                                dispatchAction(extras, info.popupId);
                            }
                        });
        // If no policy, guest or manual-check dialog has been shown yet, iconSize is still 0 and
        // touches on this dialog never open the user center.
        sessionDialog.setTouchListener(touchListener).show();
    }

    /**
     * Lets callers close the countdown without dispatching its follow-up popup.
     */
    public void closeSession() {
        dismissSessionDialog();
    }

    /**
     * Exceptions from the main dialog or the banner are printed and swallowed. A throw skips the
     * steps after it, so the countdown is then left open. The dialog field is not cleared.
     */
    public void dismissAllDialogs() {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
            if (bubble != null) {
                bubble.clearAll();
            }
            dismissSessionDialog();
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }
}

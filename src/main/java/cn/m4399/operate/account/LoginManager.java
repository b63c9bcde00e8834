/*
 * Drives the login and account-switch flows as a process-wide singleton and reports their outcome
 * to one callback and to its observers. login and switchAccount store the activity, request type,
 * title and callback, then pick a route: the game box oauth page, an update tip, the quick-login
 * screen, or a web login page whose url is probed first. Replies come back through
 * handleOauthResult or handleOauthModel, which may show a sync dialog, save the user and run the
 * anti-cheat heartbeat before finishLogin hands over lastResult. deliverResult is the single exit:
 * it maps the code, clears the callback and notifies observers with the user model.
 */
package cn.m4399.operate.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import cn.m4399.operate.DownloadHelper;
import cn.m4399.operate.LoginInitializer;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PopConfig;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.account.notice.NoticeManager;
import cn.m4399.operate.component.BannerView;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.OperateSdk;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.NetworkRequest;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

/**
 * Manage the calling of login.
 */
class LoginManager extends Observable {
    /**
     * Every caller shares this instance, so each new login, switch or loginWithModel call
     * overwrites the per-request fields below.
     */
    private static final LoginManager INSTANCE = new LoginManager();

    /**
     * Preference key read by isQuickLoginEnabled and set to false by disableQuickLogin; when
     * missing, quick login counts as enabled.
     */
    private static final String KEY_USE_QUICK_LOGIN = "Login.KEY_USE_QUICK_LOGIN";

    private static final String OAUTH_LABEL_URL = "https://m.sdkapi.example/openapiv2/label-index.html";

    /**
     * Held weakly so a pending request does not keep a finished activity alive; handleOauthModel
     * and showGreeting read it back later and must cope with null.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Set per request and nulled by deliverResult, so each request's callback is answered at most
     * once.
     */
    private ResultCallback<UserModel> loginCallback;
    /**
     * Successful result saved by onUserLoginResult and delivered later by finishLogin, once the id
     * card state or the heartbeat allows it.
     */
    private AlResult<UserModel> lastResult;
    /**
     * Type of the current request; finishLogin treats 21, 22, 23 and 24 as account switches.
     */
    private int requestType;
    /**
     * True once deliverResult has run for the current request; finishLogin returns early when it
     * is set.
     */
    private boolean resultDelivered;
    /**
     * Title of the web login page, set by login or switchAccount and read by openLoginWeb.
     */
    private int titleResId;
    /**
     * The user logged in before this request, whose session a switch ends.
     */
    private UserModel previousUser;

    static LoginManager getInstance() {
        return INSTANCE;
    }

    void disableQuickLogin() {
        Preferences.putBoolean2(KEY_USE_QUICK_LOGIN, false);
    }

    /**
     * Quick login is forced on when the stored login type is phone or quick. For any other type,
     * including the default, the KEY_USE_QUICK_LOGIN flag decides, and it defaults to true.
     */
    boolean isQuickLoginEnabled() {
        String loginType = Preferences.getString("key_login_type", "4399");

        if ("phone".equals(loginType)
                || "quick".equals(loginType)) {
            return true;
        }
        return Preferences.getBoolean(KEY_USE_QUICK_LOGIN, true);
    }

    /**
     * Starts switching account, through the game box or the web / quick login page.
     *
     * @param activity Activity to start with
     * @param requestType   Action or mode to use for building view model, such as switch or login
     * @param loginCallback Callback for testing the login result is success or not
     */
    void switchAccount(Activity activity, int requestType, ResultCallback<UserModel> loginCallback) {
        // Resets the per-request state before a route is chosen; the web and quick routes later
        // read titleResId and loginCallback.
        resultDelivered = false;
        activityRef = new WeakReference<>(activity);
        this.requestType = requestType;
        this.titleResId = ResourceUtils.getStringId("m4399_ope_account_switch");
        this.loginCallback = loginCallback;

        // Auth-only config makes the game box switch page the only route; without the app, only an
        // update tip is shown.
        if (OperateSession.getInstance().getConfig().login.onlyAuthLogin) {
            if (PackageUtils.isGameCenterInstalled()) {
                startGameBoxOauth(activity, "com.m4399.gamecenter.action.SWITCH_USER");
            } else {
                DownloadHelper.showUpdateTip(activity,
                        ResourceUtils.getStringId("m4399_ope_index_switch_account_msg"));
            }
        } else if (PackageUtils.isGameCenterInstalled() && OperateSession.getInstance().
                getConfig().login.authLogin) {
            // The game box is used when it is installed and authLogin is on; no progress dialog is
            // shown on these routes.
            startGameBoxOauth(activity, "com.m4399.gamecenter.action.SWITCH_USER");
        } else {
            // Start loading
            final ProgressDialog progressDialog = ProgressDialog.createAndShow(activity,
                    ResourceUtils.getStringId("m4399_ope_loading"));

            // One requester is kept and passed on, so the later url validation runs through the
            // same object.
            final OauthRequester requester = new OauthRequester();
            // false leaves the current user's state out of the oauth page request.
            requester.requestOauthPage(false, new ResultCallback<OauthModel>() {
                @Override
                public void onResult(AlResult<OauthModel> result) {
                    if (result.success()) {
                        OauthModel model = result.data();

                        // Quick login is tried first when enabled; OnekeyLoginCallback falls back
                        // to the web page if the quick-login switch check fails.
                        if (isQuickLoginEnabled()) {
                            showOnekeyLogin(activity, progressDialog, requester, model);
                        } else {
                            validateAndOpenWeb(activity, progressDialog, model.webMainUrl,
                                    model.webBackupUrl, requester);
                        }
                    } else {
                        // Fail to fetch oauth page.
                        deliverResult(new AlResult<UserModel>(result));
                        // Here and below, the dialog is closed only after the failure has been
                        // delivered or the next step has been started.
                        dismissDialog(activity, progressDialog);
                    }
                }
            });
        }
    }

    /**
     * 调用登录入口，加载弹窗动画&进行初始化
     *
     * @param activity Activity to start with
     * @param requestType   Action or mode to use for building view model, such as switch or login
     * @param loginCallback Callback for testing the login result is success or not
     */
    void login(final Activity activity, int requestType,
               final ResultCallback<UserModel> loginCallback) {
        // Same per-request reset as switchAccount, but with the login title; here the progress
        // dialog is shown before the request, whatever the route.
        resultDelivered = false;
        activityRef = new WeakReference<>(activity);
        this.requestType = requestType;
        this.titleResId = ResourceUtils.getStringId("m4399_ope_account_login");
        this.loginCallback = loginCallback;

        // Start loading
        final ProgressDialog progressDialog = ProgressDialog.createAndShow(activity,
                ResourceUtils.getStringId("m4399_ope_loading"));

        final OauthRequester requester = new OauthRequester();
        // true sends the current user's state; the reply's userValid() then lets a still-valid
        // session skip every login page.
        requester.requestOauthPage(true, new ResultCallback<OauthModel>() {
            @Override
            public void onResult(AlResult<OauthModel> result) {
                if (result.success()) {
                    final OauthModel model = result.data();

                    // The current user is still valid, go on with it directly
                    if (model.userValid()) {
                        // Rewrapped with code 20 and the same success flag, message and data;
                        // handleOauthResult then either resumes the user or clears it.
                        handleOauthResult(new AlResult<OauthModel>(20,
                                result.success(), result.message(), result.data()));
                        dismissDialog(activity, progressDialog);
                        return;
                    }

                    // Same route choice as switchAccount, but with the oauth action and the login
                    // update tip; on the game box and tip routes the dialog is closed right here.
                    if (OperateSession.getInstance().getConfig().login.onlyAuthLogin) {
                        if (PackageUtils.isGameCenterInstalled()) {
                            startGameBoxOauth(activity, "com.m4399.gamecenter.action.OAUTH");
                        } else {
                            DownloadHelper.showUpdateTip(activity,
                                    ResourceUtils.getStringId("m4399_ope_game_box_login"));
                        }

                        dismissDialog(activity, progressDialog);
                    } else if (PackageUtils.isGameCenterInstalled()
                            && OperateSession.getInstance().getConfig().login.authLogin) {
                        startGameBoxOauth(activity, "com.m4399.gamecenter.action.OAUTH");
                        dismissDialog(activity, progressDialog);
                    } else {
                        // On these routes the dialog is handed on and closed by validateAndOpenWeb
                        // or by the quick-login callbacks.
                        if (isQuickLoginEnabled()) {
                            showOnekeyLogin(activity, progressDialog, requester, model);
                        } else {
                            validateAndOpenWeb(activity, progressDialog,
                                    model.webMainUrl, model.webBackupUrl, requester);
                        }
                    }
                } else {
                    // Fail to fetch oauth page.
                    deliverResult(new AlResult<UserModel>(result));
                    dismissDialog(activity, progressDialog);
                }
            }
        });
    }

    /**
     * Opens OperateActivity with a translucent theme and GameBoxFragment, passing the oauth or
     * switch-user action as a string extra.
     */
    private void startGameBoxOauth(Activity activity, String action) {
        AbsActivity.builder(activity, OperateActivity.class)
                .withFragment(GameBoxFragment.class)
                .putString("LoginRelayFragment.KEY_ACTION_OAUTH", action)
                .withTheme(ResourceUtils.getStyleId("m4399.Operate.Theme.Activity.Translucent"))
                .start();
    }

    /**
     * Resumes a known user model. An invalid model is answered at once with AlResult.BAD through
     * the given callback, leaving the stored callback and request type as they were. A valid one
     * is re-authorised and continues in AccountValidateCallback.
     */
    void loginWithModel(Activity activity, UserModel userModel, int requestType,
                        final ResultCallback<UserModel> loginCallback) {
        resultDelivered = false;
        activityRef = new WeakReference<>(activity);

        if (!userModel.isValid()) {
            loginCallback.onResult(new AlResult<>(AlResult.BAD, userModel));
            return;
        }

        this.requestType = requestType;
        this.loginCallback = loginCallback;

        final OauthRequester requester = new OauthRequester();
        requester.requestOauth(userModel, new AccountValidateCallback(this, activity));
    }


    /**
     * Clears resultDelivered again, then asks QuickLoginManager whether quick login is switched
     * on; OnekeyLoginCallback carries the dialog, model and requester for either outcome.
     */
    private void showOnekeyLogin(Activity activity, Dialog dialog, OauthRequester requester, OauthModel model) {
        resultDelivered = false;
        QuickLoginManager quickLogin = new QuickLoginManager();
        quickLogin.checkFuncSwitch(new OnekeyLoginCallback(this, quickLogin, activity, dialog, model, requester));
    }

    /**
     * Posts the device info, the current user's state and the sdk_login_window key to the label
     * endpoint, and parses the reply as AgreementInfo for the caller.
     */
    void fetchLabelIndex(ResultCallback<AgreementInfo> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("device", OperateSession.getInstance().getDeviceInfo());
        params.put("state", OperateSession.getInstance().getUserModel().state);
        params.put("key", "sdk_login_window");

        NetworkRequest.post().setUrl(OAUTH_LABEL_URL)
                .addBodyParams(params)
                .executeAsync(AgreementInfo.class, callback);
    }

    /**
     * Opens LoginWebFragment in OperateActivity, titled by whichever of login or switchAccount ran
     * last.
     */
    final void openLoginWeb(Activity act, String url) {
        HtmlFragment.newBuilder()
                .fragment(LoginWebFragment.class)
                .title(titleResId)
                .url(url)
                .start(act, OperateActivity.class);
    }

    /**
     * Probes mainUrl and then backupUrl through the requester's chain and opens the first one that
     * answers. If both fail, the code-23 failure is delivered. Example: main unreachable and
     * backup reachable opens backupUrl.
     */
    final void validateAndOpenWeb(final Activity activity, final Dialog dialog,
                            final String mainUrl, final String backupUrl,
                            OauthRequester requester) {
        requester.validateMainUrl(mainUrl, backupUrl, new ResultCallback<String>() {
            @Override
            public void onResult(AlResult<String> result) {
                if (result.success()) {
                    openLoginWeb(activity, result.data());
                } else {
                    deliverResult(new AlResult<>(result));
                }

                // Dismissed on both outcomes, after the web page has been started.
                dismissDialog(activity, dialog);
            }
        });
    }

    /**
     * Does nothing when the activity is gone or no dialog was passed. Exceptions thrown by dismiss
     * are printed and swallowed, so closing the spinner cannot break the flow.
     */
    void dismissDialog(Activity activity, Dialog dialog) {
        if (!PackageUtils.isActivityAlive(activity) || dialog == null) return;

        try {
            if (dialog.isShowing()) dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Single exit for results. It maps the code, answers the stored callback once, then notifies
     * observers with the user model, which may be empty.
     */
    void deliverResult(AlResult<UserModel> result) {
        if (loginCallback != null) {
            resultDelivered = true;

            // Obtain UserModel by result.data() directly, no need to
            // enforce user model to be valid.
            UserModel userModel = result.data();

            // Codes 0, 100 and 200 become 16, the listed codes pass through, and every other code
            // becomes 25. Example: 200 yields 16, the 3 from handleOauthModel yields 25, and 23
            // from url validation stays 23.
            int code;
            switch (result.code()) {
                case 0:
                case 200:
                case 100:
                    code = 16;
                    break;
                case 22:
                case 18:
                case 20:
                case 23:
                case 26:
                case 607:
                case 608:
                    code = result.code();
                    break;
                default:
                    code = 25;
            }

            // Clear current callback for that it will not accept
            // any results once the result have been notified.
            final ResultCallback<UserModel> callback = loginCallback;
            // Cleared before the call, so any later deliverResult for this request only logs the
            // warning below.
            loginCallback = null;

            // 607 and 608 are reported as failures even when the result itself succeeded; every
            // other code keeps the result's success flag.
            boolean success = !(code == 607 ||
                    code == 608) && result.success();
            callback.onResult(new AlResult<>(code, success, result.message(), userModel));

            // Observable ignores notifyObservers unless setChanged ran first; observers receive
            // the user model, not the result.
            setChanged();
            notifyObservers(userModel);
        } else {
            // Reached when a result arrives after one was already delivered, or before any request
            // stored a callback.
            Logger.forceError("WARNING: Login callback is NULL!");
        }
    }

    /*
     * Syncs the account first if the model asks for it, then goes on with the login
     */
    void handleOauthModel(OauthModel loginModel) {
        // The activity may have been collected or finished while the oauth reply was pending; in
        // that case code 3 is delivered, which deliverResult turns into 25.
        Activity activity = activityRef.get();
        if (!PackageUtils.isActivityAlive(activity)) {
            deliverResult(new AlResult<>(3,
                    false, ResourceUtils.getStringId("m4399_error_broken_state"), new UserModel()));
            return;
        }

        // When the model asks for a sync, the dialog's result goes through onUserLoginResult just
        // like a direct login.
        if (loginModel.needSync()) {
            new SyncUserHelper().showSyncDialog(activity, loginModel,
                    new ResultCallback<UserModel>() {
                        @Override
                        public void onResult(AlResult<UserModel> result) {
                            onUserLoginResult(result);
                        }
                    });
        } else {
            onUserLoginResult(new AlResult<>(AlResult.OK, loginModel.userModel));
        }
    }

    /**
     * A failure is delivered straight away. On success the user is saved to the session and the
     * account history, then finishLogin runs either at once or when the anti-cheat heartbeat
     * allows it.
     */
    private void onUserLoginResult(AlResult<UserModel> result) {
        if (!result.success()) {
            deliverResult(result);
            return;
        }

        final UserModel model = result.data();

        // Save last login user
        lastResult = result;
        // Read before persistUser replaces the session user, so finishLogin can still end the old
        // session on a switch.
        previousUser = OperateSession.getInstance().getUserModel();
        persistUser(model);

        // ID card state 3 or 4 together with validateState 1 counts as already verified: the login
        // finishes at once and anti-cheat restarts with true. Example: idCardState 4 with
        // validateState 1 finishes immediately; idCardState 4 with validateState 0 waits for the
        // heartbeat.
        if ((model.idCardState == 3 || model.idCardState == 4)
                && model.validateState == 1) {
            // There's no need to validate the idCard again. Have confirm done.
            finishLogin();
            OperateSession.getInstance().getAntiCheat().restart(true);
        } else {
            OperateSession.getInstance().getAntiCheat().restart(false);
            // The heartbeat answer decides the outcome: a failed login only shows a toast, login
            // or pending finishes the login, and any other outcome does nothing here.
            OperateSession.getInstance().getAntiCheat().requestHeartbeatSilently(model, new ResultCallback<PopConfig>() {
                @Override
                public void onResult(AlResult<PopConfig> result) {
                    // id card popup verification config error
                    if (LoginResults.isLoginFailed(result)) {
                        ActivityUtils.showToast(result.message());
                    } else if (LoginResults.isLoginOrPending(result)) {
                        // Proceed with user login or switch
                        finishLogin();
                    }
                }
            });
        }

    }

    /**
     * Makes the user the session user and adds its name to the account history that
     * requestOauthPage sends.
     */
    private void persistUser(UserModel user) {
        OperateSession.getInstance().setUser(user);
        AccountHistory.saveAccount(user.name);
    }

    /**
     * A missing oauth model or an invalid user clears the current session user locally, without
     * the server logout call, and delivers an empty UserModel. Any other model goes on to
     * handleOauthModel.
     */
    void handleOauthResult(AlResult<OauthModel> result) {
        OauthModel oauth = result.data();
        if (oauth == null || !oauth.userModel.isValid()) {
            // Clear local login status if login model is invalid.
            SessionHelper.clearUser(OperateSession.getInstance().getUserModel(), false);
            deliverResult(new AlResult<>(result, new UserModel()));
            return;
        }

        handleOauthModel(oauth);
    }

    /**
     * Finishes a successful login; skipped when deliverResult already ran for this request.
     */
    void finishLogin() {
        if (resultDelivered) {
            return;
        }

        final UserModel user = OperateSession.getInstance().getUserModel();
        // The initialisation state follows the session user that persistUser saved.
        LoginInitializer.markInitialized(user.isValid(), user.toUser());

        // Switch requests end the previous user's session and tell the global listener; the
        // boolean is true only for type 22.
        if (requestType == 24 ||
                requestType == 22 ||
                requestType == 21 ||
                requestType == 23) {
            SessionHelper.clearUser(previousUser, false);
            OperateCenter.getInstance().getOnInitGlobalListener()
                    .onSwitchUserAccountFinished(requestType == 22, user.toUser());
        }

         OperateSession.getInstance().getAuthHelper().refreshPopWindow();

        // Delivered after the switch listener and the pop-window refresh, and before the greeting
        // and notices start.
        deliverResult(lastResult);

        showGreeting(user);

        NoticeManager.getInstance().setEnabled(true);
    }

    /**
     * Shows the user's greeting in a top banner one second after login and hides it three seconds
     * later. Any Throwable, such as one from a cleared activity reference, only skips the
     * greeting.
     */
    private void showGreeting(UserModel loginUser) {
        try {
            @SuppressLint("InflateParams")
            final TextView greeting = (TextView) OperateSdk.inflateView(
                    ResourceUtils.getLayoutId("m4399_ope_banner_login_greeting"));
            greeting.setText(loginUser.greeting);
            // Get the lines on next loop, so this greeting should show the lines
            // one frame later.
            greeting.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @SuppressLint("RtlHardcoded")
                @Override
                public boolean onPreDraw() {
                    // Runs once: the listener removes itself on the first pre-draw, when the line
                    // count is known.
                    greeting.getViewTreeObserver().removeOnPreDrawListener(this);
                    // If multi-line, set to left, or center.
                    if (greeting.getLineCount() > 1) {
                        // Multi-line greetings are left-aligned; single lines keep the layout's
                        // gravity.
                        greeting.setGravity(Gravity.LEFT);
                    }

                    // false cancels this frame, so the text is drawn with the new gravity on the
                    // next one.
                    return false;
                }
            });

            // The width comes from a dimension resource read through the activity held by
            // activityRef.
            final BannerView banner = BannerView.create().setView(greeting)
                    .setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                    .setWindowAnimations(16973828)
                    .setWidth(activityRef.get().getResources()
                            .getDimensionPixelOffset(ResourceUtils.getDimenId("m4399_ope_login_banner_width")));

            // Posted on the greeting view with a 1000 ms delay; after showing, the banner
            // dismisses itself after 3000 ms.
            greeting.postDelayed(new Runnable() {
                @Override
                public void run() {
                    banner.show(false).dismissDelayed(3000L);
                }
            }, 1000L);
        } catch (Throwable ignored) {
        }
    }
}

/*
 * Static entry points of the SDK, each of which checks its inputs and the SDK state before handing
 * off to the account, recharge, upgrade, game box, bind-phone or complaint helpers. The checks are
 * small boolean helpers chained with `||`. Each helper logs its own error, so a call stops at the
 * first failed check and logs only that one. The state they share is the `OperateSession`
 * singleton reached through `getProvider()` and the initialised flag of `LoginInitializer`, so
 * `init` must succeed before most calls do anything. When a check fails, most methods just return.
 * `login`, `loginAnother` and `recharge` instead report the failure to the caller's listener.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.extension.ics.ComplaintApi;
import cn.m4399.operate.main.bindphone.BindPhoneHelper;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.share.ShareController;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.upgrade.UpgradeModel;
import cn.m4399.operate.upgrade.Upgrader;

import java.util.Map;

public class OperateApi {

    /**
     * 初始化SDK
     *
     * @param activity 必须为activity
     * @param config   SDK配置参数
     * @param listener 初始化结果监听器
     */
    public static void init(Activity activity, OperateConfig config,
                            OperateCenter.OnInitGlobalListener listener) {
        // Evaluated left to right, so `config.getGameKey()` is read only once `config` is known to
        // be non-null. On any failure `init` returns without calling the listener; only the log
        // shows why.
        if (!isActivityValid(activity)
                || !checkNotNull(config, "OpeConfig config")
                || !checkNotEmpty(config.getGameKey(), "String OpeConfig.mGameKey")
                || !checkNotNull(listener, "OperateCenter.OnInitGlobalListener listener")) {
            return;
        }

        LoginInitializer.init(activity, config);
    }

    /**
     * 登录
     *
     * @param activity Activity
     * @param listener 登录结果监听器
     */
    public static void login(Activity activity, final OperateCenter.OnLoginFinishedListener listener) {
        // With no listener there is nothing to report to, so the call ends silently.
        if (!checkNotNull(listener, "OperateCenter.OnLoginFinishedListener")) {
            return;
        }
        // A dead activity or missing init is reported as failure code 21 with an empty `User`,
        // never a null one.
        if (!isActivityValid(activity) || !isInited()) {
            listener.onLoginFinished(false, 21, new User());
            return;
        }
        // 初始化成功后再次登录，判断是否登录有效
        if (isUserValid() && (System.currentTimeMillis()
                - getProvider().getUserUpdateTime() < 3000)) {
            // A logged-in user whose session was updated under 3000 ms ago gets the cached user
            // with code 16 and skips authorisation. For example, an update at t and a login at
            // t+2000 returns here; at t+3000 the call goes on to authorise. `isUserValid()` logs
            // an error whenever nobody is logged in, even though this path then continues
            // normally.
            listener.onLoginFinished(true, 16, getCurrentUser());
            return;
        }

        // 更新当前Activity引用
        getProvider().attachActivity(activity);
        // The callback turns a null result payload into an empty `User`, and passes the result's
        // success flag and code to the listener unchanged.
        AccountApi.authorizeWithAgreement(activity, 10,
                new ResultCallback<UserModel>() {

                    @Override
                    public void onResult(AlResult<UserModel> result) {
                        User alUser = result.data() == null ? new User() : result.data().toUser();
                        listener.onLoginFinished(result.success(), result.code(), alUser);
                    }
                });
    }

    /**
     * 换号登录
     *
     * @param activity Activity
     * @param listener 登录结果监听器
     */
    public static void loginAnother(Activity activity, final OperateCenter.OnLoginFinishedListener listener) {
        if (!checkNotNull(listener, "OperateCenter.OnLoginFinishedListener")) {
            return;
        }
        if (!isActivityValid(activity) || !isInited()) {
            listener.onLoginFinished(false, 21, new User());
            return;
        }

        // Unlike `login`, this has no 3-second shortcut and does not attach the activity to the
        // session before calling `bindWithAgreement`.
        AccountApi.bindWithAgreement(activity, 20,
                new ResultCallback<UserModel>() {
                    @Override
                    public void onResult(AlResult<UserModel> result) {
                        User alUser = result.data() == null ? new User() : result.data().toUser();
                        listener.onLoginFinished(result.success(), result.code(), alUser);
                    }
                });
    }

    /**
     * 注销
     */
    public static void logout() {
        if (!isInited()) {
            return;
        }

        AccountApi.setDebugEnabled(false);
    }

    /**
     * 判断用户是否已登录
     */
    public static boolean isLoggedIn() {
        // `isInited()` runs first, so the session is not asked about login before init; either
        // failure yields false.
        return isInited() && getProvider().isLoggedIn();
    }

    /**
     * 获取当前用户信息
     *
     * @return 如果尚未初始化，返回空的User对象
     */
    public static User getCurrentUser() {
        // Before init this gives an empty `User` object, so callers never receive null.
        return isInited() ? AccountApi.getCurrentUser() : new User();
    }

    /**
     * 游戏充值
     *
     * @param activity        Activity
     * @param rechargeInfo    充值商品信息
     * @param rechargeWatcher 充值结果监听器
     */
    public static void recharge(Activity activity, Map<String, String> rechargeInfo,
                                OperateCenter.OnRechargeFinishedListener rechargeWatcher) {
        // Only the uninitialised case is reported here, with code 49, and a null watcher is
        // tolerated. The activity and `rechargeInfo` go to `RechargeManager` without checks.
        if (!isInited()) {
            if (rechargeWatcher != null) {
                rechargeWatcher.onRechargeFinished(false, 49,
                        "Cloud pay failed: SDK had not init!");
            }
            return;
        }

        RechargeManager.getInstance().rechargeByCloud(activity, rechargeInfo, rechargeWatcher);
    }

    /**
     * 退出游戏
     *
     * @param activity 退出游戏对话框调用所需的activity
     * @param listener 退出游戏对话框显示结果监听器
     */
    public static void quitGame(Activity activity, final OperateCenter.OnQuitGameListener listener) {
        // Quitting needs only a live activity and a listener, not a completed init.
        if (!isActivityValid(activity) || !checkNotNull(listener, "OperateCenter.OnQuitGameListener")) {
            return;
        }

        new QuitGameDialogs().showQuitDialog(activity, listener);
    }

    /**
     * 显示分享面板
     *
     * @param activity Activity
     */
    public static void share(Activity activity) {
        // Sharing also requires a logged-in user. Each check that fails logs an error and the call
        // returns with no callback.
        if (!isActivityValid(activity) || !isInited() || !isUserValid()) {
            return;
        }

        ShareController.showShareDialog(activity);
    }

    /**
     * 打开"账户中心"
     *
     * @param activity Activity
     */
    public static void openUserCenter(Activity activity) {
        if (!isActivityValid(activity) || !isInited() || !isUserValid()) {
            return;
        }

        // The user center is opened through the session's auth helper rather than directly.
        getProvider().getAuthHelper().showUserCenterManually();
    }

    /**
     * 检查游戏版本
     *
     * @param activity                必须为activity
     * @param upgradeCheckerObtainner 检查结果监听器
     */
    public static void checkUpgrade(Activity activity,
                                    final UpgradeProgress<UpgradeInfo> upgradeCheckerObtainner) {
        if (!isActivityValid(activity)
                || !checkNotNull(upgradeCheckerObtainner, "UpgradeProgress<UpgradeInfo> progress")
                || !isInited()) {
            return;
        }

        // When the config enables auto update, manual checks are refused. The listener gets code
        // 199 plus a localised message, together with an `UpgradeModel` carrying that same code
        // and message.
        if (getProvider().getConfig().update.autoUpdate) {
            String message = ResourceUtils.getString3(
                    ResourceUtils.getStringId(
                            "m4399_ope_upd_check_error_customized_disabled"));
            upgradeCheckerObtainner.onFinished(199, message,
                    new UpgradeModel().setCode(199).setMessage(message));
            return;
        }

        Upgrader.checkSource(upgradeCheckerObtainner);
    }

    /**
     * 游戏版本更新
     *
     * @param gameUpgradeInfo 版本信息，由新版本检查得到
     * @param process         版本更新过程回调
     */
    public static void upgrade(UpgradeInfo gameUpgradeInfo,
                               final UpgradeProgress<Void> process) {
        // There is no activity parameter, so the session's current activity is checked instead.
        // That activity is read before `isInited()` is evaluated.
        if (!isActivityValid(getProvider().getActivity())
                || !checkNotNull(gameUpgradeInfo, "GameUpgradeInfo gui")
                || !checkNotNull(process, "AlProgress<Void> progress")
                || !isInited()) {
            return;
        }

        // The cast requires the `UpgradeInfo` to be an `UpgradeModel`, such as the one delivered
        // by `checkUpgrade`; any other implementation throws `ClassCastException`.
        Upgrader.install((UpgradeModel) gameUpgradeInfo, process);
    }

    /**
     * 游戏安装包下载
     *
     * @param gameUpgradeInfo 版本信息，由新版本检查得到
     * @param process         下载过程状态回调
     */
    public static void downloadUpgrade(UpgradeInfo gameUpgradeInfo,
                                       final UpgradeProgress<Void> process) {
        if (!isActivityValid(getProvider().getActivity())
                || !checkNotNull(gameUpgradeInfo, "GameUpgradeInfo gui")
                || !checkNotNull(process, "UpgradeProgress<Void> progress")
                || !isInited()) {
            return;
        }

        // Same cast rule as `upgrade`: the info must be an `UpgradeModel`.
        Upgrader.download((UpgradeModel) gameUpgradeInfo, process);
    }

    /**
     * 根据活动"id"和"url"打开活动页面
     *
     * @param activity Activity
     * @param id       活动的id
     * @param url      活动地址
     */
    public static void openWebPage(Activity activity, int id, String url) {
        if (!isActivityValid(activity) || !isInited()) return;

        new GameBoxLauncher().withActivityDetail(id, url)
                .showOnUiThread(activity);
    }

    /**
     * 打开首页
     *
     * @param activity Activity
     */
    public static void openHomePage(Activity activity) {
        if (!isActivityValid(activity) || !isInited()) return;

        new GameBoxLauncher().withCommunityTab().showOnUiThread(activity);
    }

    /**
     * 打开游戏论坛页
     *
     * @param activity Activity
     */
    public static void openGameForum(Activity activity) {
        if (!isActivityValid(activity) || !isInited()) return;

        // The forum page loads the `circleWap` URL from the session config.
        String url = getProvider().getConfig().gamebox.circleWap;
        new GameBoxLauncher().withForum().withHtmlUrl(url).showOnUiThread(activity);
    }

    /**
     * 打开论坛首页
     *
     * @param activity Activity
     */
    public static void openForum(Activity activity) {
        if (!isActivityValid(activity) || !isInited()) return;

        // A game configured without forums gets a short toast and no page.
        if (!getProvider().getConfig().gamebox.hasForums) {
            Toast.makeText(activity, ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_main_game_have_no_forum")), Toast.LENGTH_SHORT).show();
            return;
        }
        new GameBoxLauncher().withForum().showOnUiThread(activity);
    }

    /**
     * 按类型打开论坛页面
     *
     * @param activity         Activity
     * @param forumWebviewType 页面类型
     */
    public static void openForumById(Activity activity, int forumWebviewType) {
        // Goes straight to the session config. The forum toast and `circleWap` URL match
        // `openForum`/`openGameForum`, but the page opens as a tool webview of the given type with
        // a null middle argument.
        if (!getProvider().getConfig().gamebox.hasForums) {
            Toast.makeText(activity, ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_main_game_have_no_forum")), Toast.LENGTH_SHORT).show();
            return;
        }
        String url = getProvider().getConfig().gamebox.circleWap;
        new GameBoxLauncher().withToolWebview(forumWebviewType, null, url)
                .showOnUiThread(activity);
    }

    /**
     * 打开优惠券页
     *
     * @param activity Activity
     */
    public static void openCoupons(Activity activity) {
        if (!isActivityValid(activity) || !isInited()) return;

        // A `boxId` of zero or less is shown to the user as a not-initialised toast, and no page
        // opens.
        if (getProvider().getConfig().gamebox.boxId <= 0) {
            Toast.makeText(activity, ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_main_empty_no_inited")), Toast.LENGTH_SHORT).show();
            return;
        }
        new GameBoxLauncher().withCoupon("").showOnUiThread(activity);
    }

    /**
     * 打开游戏列表页面
     *
     * @param activity Activity
     */
    public static void openGame(Activity activity) {
        // Launches the game box directly, with no activity or init checks.
        new GameBoxLauncher().launch(activity);
    }

    public static void openPersonalCenter(Activity activity) {
        if (!isActivityValid(activity) || !isInited()) return;

        new GameBoxLauncher().withGameDetail().showOnUiThread(activity);
    }

    /**
     * 处理请求结果
     *
     * @param requestAction 请求动作
     * @param listener      结果监听器
     */
    public static void handleResult(String requestAction, OpeResultListener listener) {
        // Before init the request is dropped and the listener is never called.
        if (isInited()) {
            ActionRouter.requestIndex(requestAction, listener);
        }
    }

    /**
     * 处理回调Intent
     *
     * @param requestAction 回调标记
     * @param data          回调数据
     * @return 处理结果
     */
    public static int dispatchIntent(String requestAction, Intent data) {

        // Runs without an init check and returns whatever int `ActionRouter` produces for the
        // action.
        return ActionRouter.handleAction(requestAction, data);
    }

    /**
     * 绑定手机
     *
     * @param activity 调用Activity
     * @param listener 绑定手机结果监听器
     */
    public static void bindPhone(Activity activity,
                                 OpeResultListener listener) {
        if (!isActivityValid(activity) || !isInited() || !isUserValid()
                || !checkNotNull(listener, "bindPhone OpeResultListener listener")) {
            return;
        }

        // 保存结果监听器
        getProvider().setResultListener(listener);

        // The listener is stored on the session first and also passed to the helper, so both hold
        // the same instance.
        BindPhoneHelper.startBindPhone(activity, listener);
    }

    /**
     * 获取绑定手机状态
     *
     * @param listener 绑定手机结果监听器
     */
    public static void bindPhoneState(OpeResultListener listener) {
        if (!isInited() || !isUserValid()
                || !checkNotNull(listener, "bindPhoneState OpeResultListener listener")) {
            return;
        }

        // Needs init and a logged-in user. The state is then reported by `BindPhoneHelper` through
        // the listener.
        BindPhoneHelper.checkBindPhone(listener);
    }

    /**
     * 扩展功能
     *
     * @param activity    调用Activity
     * @param mExtendInfo 扩展协议
     */
    public static void openExtension(Activity activity, Map<String, String> mExtendInfo) {
        if (!isActivityValid(activity) || !isInited() || !isUserValid())
            return;

        // The extension map is passed to the complaint screen unchecked.
        ComplaintApi.openComplaint(activity, mExtendInfo);
    }

    /**
     * Liveness is decided by `PackageUtils.isActivityAlive`; false is logged under the SDK name
     * tag.
     */
    private static boolean isActivityValid(Activity activity) {
        boolean ok = PackageUtils.isActivityAlive(activity);
        if (!ok) {
            Log.e(OperateSession.SDK_NAME, "Activity cannot be null or isFinishing");
        }

        return ok;
    }

    /**
     * `name` only labels the log line, letting the log show which argument was null.
     */
    private static boolean checkNotNull(Object obj, String name) {
        boolean ok = obj != null;
        if (!ok) {
            Log.e(OperateSession.SDK_NAME, name + " cannot be null");
        }

        return ok;
    }

    /**
     * `TextUtils.isEmpty` treats both null and "" as empty.
     */
    private static boolean checkNotEmpty(String maybeEmptyString, String name) {
        boolean ok = !TextUtils.isEmpty(maybeEmptyString);
        if (!ok) {
            Log.e(OperateSession.SDK_NAME, name + " cannot be empty");
        }

        return ok;
    }

    /**
     * Reads the flag kept by `LoginInitializer` and logs when it is not set.
     */
    private static boolean isInited() {
        boolean ok = LoginInitializer.isInitialized();
        if (!ok) {
            Log.e(OperateSession.SDK_NAME, OperateSession.SDK_NAME + " not inited");
        }
        return ok;
    }

    /**
     * Asks the session directly and does not check init, so callers place `isInited()` before it
     * in their chains.
     */
    private static boolean isUserValid() {
        boolean ok = getProvider().isLoggedIn();
        if (!ok) {
            Log.e(OperateSession.SDK_NAME, OperateSession.SDK_NAME + " User not Valid");
        }
        return ok;
    }

    /**
     * Fetches the singleton on every call; nothing is cached here.
     */
    private static OperateSession getProvider() {
        return OperateSession.getInstance();
    }
}

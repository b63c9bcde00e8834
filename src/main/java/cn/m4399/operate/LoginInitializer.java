/*
 * Runs the one-time start-up of the operate SDK from a host Activity and reports the outcome once
 * through the global init listener. init guards a static state (idle, initializing, initialized).
 * startInit then runs a fixed chain: configure OperateSdk, check the manifest, adjust hidden-API
 * state, load the native library and initialize the session. On session success the chain goes on
 * through an upgrade check, an optional maintenance dialog and a paid-game check, and ends by
 * starting the login flow and background watchers. The listener is told either through
 * markInitialized, which reports only the first time, or directly on a cloud failure, which leaves
 * state idle so init can run again.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.m4399.operate.flavor.pad.GamePaidChecker;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.OperateSdk;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.upgrade.Upgrader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class LoginInitializer {
    private static final int ANDROID_O_MR1 = 27;
    private static final int STATE_IDLE = 0;
    private static final int STATE_INITIALIZING = 1;
    private static final int STATE_INITIALIZED = 2;
    /**
     * Moves from idle to initializing to initialized; it goes back to idle only after a cloud-mode
     * session failure.
     */
    protected static int state;

    static {
        // Runs at class load, so the Logger calls in init already have a configured logger.
        OperateSdk.initLogger(OperateSession.SDK_NAME, "release");
    }

    public static boolean isInitialized() {
        return state == STATE_INITIALIZED;
    }

    public static void markInitialized(boolean isLogged, User user) {
        // Only the first call reports, so later success or failure paths cannot notify the
        // listener a second time.
        if (isInitialized()) {
            return;
        }

        state = STATE_INITIALIZED;
        notifyInitFinished(isLogged, user);
    }

    public static void init(Activity container, final OperateConfig config) {
        // A second call made while the asynchronous chain is still running is dropped and gets no
        // callback of its own.
        if (state == STATE_INITIALIZING) {
            Logger.debug(OperateSession.SDK_NAME + " is initializing, refuse this time!!!");
            return;
        }

        if (state == STATE_INITIALIZED) {
            String previousAppId = OperateSession.getInstance().getConfig().gameKey;
            Logger.debugFormat(OperateSession.SDK_NAME + " %s had initialized, while current is %s",
                    previousAppId, config.getGameKey());
            // With the same game key, nothing runs again; the listener just gets the current login
            // state. A different key falls through and runs the whole chain again with the new
            // config.
            if (previousAppId.equals(config.getGameKey())) {
                UserModel user = OperateSession.getInstance().getUserModel();
                notifyInitFinished(user.isValid(), user.toUser());
                return;
            } // else re-init.
        }

        state = STATE_INITIALIZING;
        startInit(container, config);
    }

    private static void startInit(final Activity container, final OperateConfig config) {
        // 1. Configure the sdk.
        configureSdk(container, config);

        // 2. Check the sdk configurations.
        new ManifestChecker().runChecks(container, config.isDebugEnabled(), config.isForCloud());

        // 3. Unlock hidden api
        unlockHiddenApi();

        // 4. Load library
        final boolean loadActionFinished = loadNativeLib();
        // If the library is missing, the session is never initialized, yet the SDK is still
        // reported as initialized and not logged in.
        if (!loadActionFinished) {
            LoginInitializer.markInitialized(false, new User());
            return;
        }

        final OperateSession sess = OperateSession.getInstance();

        // 5. Initialize sdk environment
        sess.init(container, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                // This callback is the only place the chain goes on past step 5, so every later
                // step depends on the session init succeeding.
                if (result.success()) {
                    if (config.isForCloud()) {
                        LoginInitializer.markInitialized(false, new User());
                    } else {
                        LoginInitializer.checkUpgrade(
                                container, OperateSession.getInstance().getConfig());
                    }
                } else {
                    // For cc platform.
                    if (config.isForCloud()) {
                        ActivityUtils.showToastRes(
                                ResourceUtils.getStringId("m4399_pay_cloud_error_init"));
                        // State goes back to idle without markInitialized, so a later init call
                        // can retry. Going through markInitialized here would block that retry.
                        state = STATE_IDLE;
                        LoginInitializer.notifyInitFinished(false, new User());
                    } else {
                        ActivityUtils.showToastRes(
                                ResourceUtils.getStringId("m4399_ope_init_config_error"));
                        // The non-cloud failure closes the app but still marks the SDK
                        // initialized, so the listener is told once with a not-logged-in user.
                        AppUtils.exitApp(sess.getActivity());
                        LoginInitializer.markInitialized(false, new User());
                    }
                }
            }
        });
    }

    private static void notifyInitFinished(boolean isLogged, User user) {
        OperateCenter.getInstance().getOnInitGlobalListener().onInitFinished(isLogged, user);
    }

    private static void configureSdk(Activity container, OperateConfig config) {
        Logger.debug(config);

        // Must run before OperateSdk.init below and before any step that uses the SDK's logger,
        // theme or user agent.
        OperateSdk.Options options = new OperateSdk.Options(container.getApplicationContext());
        options.setAppId(config.getGameKey())
                .setSdkName(OperateSession.SDK_NAME)
                .setSdkKey(ResourceUtils.getString3(
                        ResourceUtils.getStringId("m4399_ope_init_prompt_sdk_name")))
                .setSdkVersion(OperateSession.getVersion())
                .setSdkBuildType("release")
                .setAuthority("operate")
                .setUserAgent(buildUserAgent(container))
                .setThemeId(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .setEnterAnim(
                        ResourceUtils.getAnimId("m4399_ope_support_slide_in_right"))
                .setExitAnim(
                        ResourceUtils.getAnimId("m4399_ope_support_slide_out_left"))
                .setThemeColor(
                        ResourceUtils.getAnimId("m4399_ope_support_slide_in_left"))
                .setTextColor(
                        ResourceUtils.getAnimId("m4399_ope_support_slide_out_right"))
                .setDialogStyle(ResourceUtils.getStyleId("m4399.Anim.Slide"))
                .setVerbose(config.compatNotch())
                .setUploadCrash(true);

        OperateSdk.init(options);
        // Each getter reads the session's user model at call time, so the values follow whoever is
        // logged in now rather than being fixed at init.
        OperateSdk.setProvider(new OperateSdk.Provider() {
            @Override
            public String getAppName() {
                return OperateSession.getInstance().getUserModel().name;
            }

            @Override
            public String getUserId() {
                return OperateSession.getInstance().getUserModel().uid;
            }

            @Override
            public String getChannel() {
                return OperateSession.getInstance().getUserModel().state;
            }
        });
    }

    private static void checkUpgrade(final Activity activity, final ConfigModel config) {
        // When the upgrade switch is off, the upgrade step is skipped and the chain goes straight
        // to the maintenance check.
        if (config.update.switched) {
            Upgrader.checkUpdate(new UpgradeCheckCallback(activity, config));
        } else {
            showDialogOrContinue(activity, config);
        }
    }

    /**
     * Package-visible, unlike the other steps, so it can be reached from outside this class.
     */
    static void showDialogOrContinue(final Activity activity, final ConfigModel config) {
        // The dialog appears only when both the switch and the state flag are set. Otherwise the
        // chain goes on at once.
        if (config.maintain.switched && config.maintain.state) {
            MaintainDialog dialog = new MaintainDialog(activity,
                    config.maintain.url, config.maintain.title, config.maintain.cancelable);
            // The chain resumes only when the dialog is dismissed, so a dialog that is never
            // dismissed stops start-up here.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onInitReady(activity);
                }
            });
            dialog.show();
        } else {
            onInitReady(activity);
        }
    }

    private static void onInitReady(final Activity activity) {
        // Check pay of pad
        GamePaidChecker.loadGamePackageName(activity);
        GamePaidChecker.check(activity, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                // Login starts before the status bar, heartbeat and screenshot watchers are set
                // up.
                checkLogin(activity);

                final OperateSession session = OperateSession.getInstance();

                new NotchHelper().initStatusBar();

                new HeartbeatMonitor().start();

                new ScreenshotShareWatcher().registerObservers(activity);

                // Clear delivery listener.
                if (session.getConfig().pay.switched) {
                    RechargeManager.getInstance().clearDeliveryListener();
                }
            }
        });
    }

    private static void checkLogin(Activity activity) {
        final OperateSession session = OperateSession.getInstance();
        // Success or failure of activation is handled by LoginFlowCallback, which is given the
        // session and the Activity.
        OperateFacade.getInstance().activate(activity, new LoginFlowCallback(session, activity));
    }

    private static String buildUserAgent(Activity container) {
        String user_agent = "4399android 4399OperateSDK";
        int default_environment_key = 0;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(container);
        // Missing or unknown keys leave the base string unchanged. For example, key 2 gives
        // "4399android 4399OperateSDK Environment:Lct", and key 0 gives just the base.
        int serverEnvironmentKey = sp.getInt("server_environment_key", default_environment_key);
        if (serverEnvironmentKey == 1) {
            user_agent += " Environment:Test";
        } else if (serverEnvironmentKey == 2) {
            user_agent += " Environment:Lct";
        }

        // This is a separate if chain, but because the keys match one value at a time, at most one
        // environment suffix is ever added.
        if (serverEnvironmentKey == 3) {
            user_agent += " Environment:fcm_test";
        } else if (serverEnvironmentKey == 4) {
            user_agent += " Environment:fcm_beiyong";
        }
        return user_agent;
    }

    @SuppressLint("PrivateApi, DiscouragedPrivateApi, SoonBlockedPrivateApi, DiscouragedPrivateApi")
    private static void unlockHiddenApi() {
        try {
            // Runs only on API levels above 27.
            if (DeviceInfo.SDK_INT > ANDROID_O_MR1) {
                Class<?> clazz = Class.forName("android.content.pm.PackageParser$Package");
                Constructor<?> constructor = clazz.getDeclaredConstructor(String.class);
                constructor.setAccessible(true);

                Class<?> cls = Class.forName("android.app.ActivityThread");
                Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
                declaredMethod.setAccessible(true);
                // Passing null works because currentActivityThread is static. The field below is
                // then set on the instance it returns.
                Object activityThread = declaredMethod.invoke(null);
                Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
                mHiddenApiWarningShown.setAccessible(true);
                mHiddenApiWarningShown.setBoolean(activityThread, true);
            }
        } catch (Throwable ignore) {
        }
    }

    private static boolean loadNativeLib() {
        // Load shared libs.
        try {
            // A failure here is caught as a Throwable, including UnsatisfiedLinkError, and becomes
            // a false result that ends init in startInit.
            System.loadLibrary("m4399OperateSDKNative");
            return true;
        } catch (Throwable ex) {
            ex.printStackTrace();
            return false;
        }
    }
}

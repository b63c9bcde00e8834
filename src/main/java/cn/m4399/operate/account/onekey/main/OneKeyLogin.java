/*
 * Process-wide entry point for one-key login, held as a lazily created singleton. init stores the
 * app info, loads config and selects an implementation. fetchConfig and login reload config and go
 * through LoginImplSelector: fetchConfig runs the retrying negotiation flow, and login starts the
 * chosen implementation's login. finishLogin is the shared failure exit. It notifies the callback,
 * drops the stored login listener and resets the loaded config, except for codes 80200 and 80201.
 * handleNegotiation relies on the selector's current implementation and the stored listener after
 * login has started.
 */
package cn.m4399.operate.account.onekey.main;

import android.annotation.SuppressLint;
import android.app.Activity;

import cn.m4399.operate.AccountInfo;
import cn.m4399.operate.AccountSelectListener;
import cn.m4399.operate.ButtonConfig;
import cn.m4399.operate.ClientInfo;
import cn.m4399.operate.ConfigBuilder;
import cn.m4399.operate.EventListener;
import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.Md5Utils;
import cn.m4399.operate.PreLoginStatus;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.OperateSdk;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;

public class OneKeyLogin {

    private final String sessionId;
    private final ClientConfigLoader configLoader;
    private final QuickLoginLabels quickLoginLabels;
    final LoginImplSelector loginSelector;
    /**
     * Set only when login reaches startLogin and cleared by finishLogin or clearLoginListener;
     * handleNegotiation reports through it when no implementation exists.
     */
    LoginCallback loginListener;
    /**
     * Null until init runs; isInitialized and getAppId depend on it.
     */
    private ClientInfo appInfo;

    private OneKeyLogin() {
        // The id is the uppercase MD5 of the creation time in milliseconds, and it is made once
        // because the singleton is built once.
        sessionId = Md5Utils.md5(String.valueOf(System.currentTimeMillis())).toUpperCase();
        configLoader = new ClientConfigLoader();
        loginSelector = new LoginImplSelector();
        quickLoginLabels = new QuickLoginLabels();
    }

    public static String getVersion() {
        return "2.5.0+70";
    }

    /**
     * 最终统一结果结果
     */
    public static void finishLogin(LoginCallback listener, long code, String message) {
        // A null listener only logs, so nothing is cleared or reset in that case.
        if (listener != null) {
            listener.onLoginFinished(code, message, null);

            // The stored listener is cleared even when it is not the one that was just notified.
            OneKeyLogin.getInstance().clearLoginListener();

            // Codes 80200 and 80201 keep the loaded config; every other code, including 0, resets
            // it.
            if (code != 80200 && code != 80201) {
                OneKeyLogin.getInstance().configLoader.resetConfig();
            }
        } else {
            Logger.debugFormat(
                    "OnLoginFinishedListener invalid, maybe disposed, error code: %s", code);
        }
    }

    /**
     * Holder idiom: INSTANCE is created on the first call, and class initialisation makes that
     * creation thread-safe.
     */
    public static OneKeyLogin getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Recursive: each failed selection or negotiation moves the config to its next provider and
     * starts again. This stops when one provider negotiates with code 0, or when none remain and
     * the last code and message go to the listener.
     */
    final void startLoginFlow(final ClientConfig config, final EventListener listener) {
        loginSelector.select(config, new LoginImplSelector.SelectCallback() {

            /**
             * 还有其他第三方时重试，否则直接返回结果。
             */
            final void retryOrFinish(long code, String message) {
                if (config.hasNextP3rd()) {
                    Logger.debug("/=/=/=/======== WARING: retry more p3rd....");
                    config.nextP3rd();
                    startLoginFlow(config, listener);
                } else {
                    listener.onEvent(code, message);
                }
            }

            @Override
            public void onSelected(long code, String message, LoginImpl impl) {
                Logger.errorFormat("====== 2.0 Login-%s canSupport? %s, %s",
                        (impl == null ? "None" : impl.getType()), code, message);
                // A non-zero code or a null implementation skips negotiation and goes straight to
                // retry-or-finish.
                if (code == 0 && impl != null) {
                    Logger.debugFormat("////// %s cannot supply, has next p3rd? %s",
                            impl.getType(), config.hasNextP3rd());

                    impl.requestNegotiation(new EventListener() {
                        @Override
                        public void onEvent(long code, String message) {
                            if (code == 0) {
                                listener.onEvent(code, message);
                            } else {
                                retryOrFinish(code, message);
                            }
                        }
                    });
                } else {
                    Logger.debugFormat(
                            "////// cannot support service, has next p3rd? %s",
                            config.hasNextP3rd());

                    retryOrFinish(code, message);
                }
            }
        });
    }

    /**
     * 验证 {@link #login(Activity, LoginCallback, AccountSelectListener, ButtonConfig)} 的参数是否有效
     */
    private boolean checkLoginArgs(Activity activity, LoginCallback loginListener,
                                   AccountSelectListener listener, ButtonConfig config) {
        // Checks run in order and the first failure ends the login: a missing callback only logs,
        // then a null selection listener (4), dead activity (1), no init (80103), and a non-zero
        // privacy message id (5, using that message). The config must not be null.
        if (loginListener == null) {
            Logger.forceErrorFormat("OnLoginFinishedListener invalid, error code: %s",
                    2);
            return false;
        }

        if (listener == null) {
            finishLogin(loginListener, 4L,
                    ResourceUtils.getString3(ResourceUtils.getStringId("m4399_login_error_invalid_negotiation")));
            return false;
        }

        if (!PackageUtils.isActivityAlive(activity)) {
            finishLogin(loginListener, 1L, "'activity invalid: null or is finishing");
            return false;
        }

        if (!isInitialized()) {
            finishLogin(loginListener, 80103L,
                    activity.getString(ResourceUtils.getStringId("m4399_login_error_not_init")));
            return false;
        }

        int result = config.getLinkPrivacy().getErrorMessageId();
        if (0 != result) {
            finishLogin(loginListener, 5L, activity.getString(result));
            return false;
        }

        Logger.debug("====== 2.0 Login-Check args: OK ======");
        return true;
    }

    /**
     * The app info is stored before config loads, so the app-info half of isInitialized holds even
     * if loading fails; the listener gets either the load error or the selector's code and
     * message.
     */
    public void init(ConfigBuilder configBuilder, ClientInfo info, final EventListener listener) {
        this.appInfo = info;
        Logger.printError("====== 1.0 Init SDK: %s, %s, %s", getVersion(),
                configBuilder.isDebug(), info.getAppId());

        configLoader.loadConfig(new ResultCallback<ClientConfig>() {
            @Override
            public void onResult(AlResult<ClientConfig> result) {
                if (!result.success()) {
                    listener.onEvent(result.code(), result.message());

                    return;
                }

                loginSelector.select(result.data(), new LoginImplSelector.SelectCallback() {
                    @Override
                    public void onSelected(long code, String message, LoginImpl impl) {
                        listener.onEvent(code, message);
                    }
                });
            }
        });
    }

    /**
     * True only when init has stored app info and the SDK holds an application context.
     */
    public boolean isInitialized() {
        return appInfo != null && OperateSdk.getAppContext() != null;
    }

    /**
     * 取消登录回调
     */
    public synchronized void clearLoginListener() {
        this.loginListener = null;
    }

    /**
     * 拉取配置并选择登录实现
     */
    public void fetchConfig(final EventListener listener) {
        if (!isInitialized()) {
            listener.onEvent(80103L,
                    ResourceUtils.getString3(ResourceUtils.getStringId("m4399_login_error_not_init")));
            return;
        }

        if (listener == null) {
            Logger.forceErrorFormat("OnResultListener invalid, error code: %s",
                    2);
            return;
        }

        configLoader.loadConfig(new ResultCallback<ClientConfig>() {
            @Override
            public void onResult(AlResult<ClientConfig> result) {
                if (result.success()) {
                    ClientConfig config = result.data();
                    config.recycle();
                    startLoginFlow(config, listener);
                } else {
                    listener.onEvent(result.code(), result.message());
                }
            }
        });
    }

    /**
     * With no current implementation this returns a PreLoginStatus with 80103 and "UN".
     */
    public PreLoginStatus getCheckResult() {
        return loginSelector.getCurrentImpl() != null ? loginSelector.getCurrentImpl()
                .getLoginResult() :
                new PreLoginStatus(80103L, "UN", "");
    }

    /**
     * 一键登录入口函数
     *
     * @param activity 当前界面,且非null,否则报错
     * @param listener 请求lisener不能为null,否则报错
     */
    public void login(final Activity activity, final LoginCallback listener,
                      final AccountSelectListener negotiationListener, final ButtonConfig config) {
        // Invalid arguments stop here; checkLoginArgs has already notified the callback if there
        // is one.
        if (!checkLoginArgs(activity, listener, negotiationListener, config)) {
            return;
        }

        configLoader.loadConfig(new ResultCallback<ClientConfig>() {
            @Override
            public void onResult(final AlResult<ClientConfig> result) {
                if (!result.success()) {
                    finishLogin(listener, result.code(), result.message());
                    return;
                }
                loginSelector.select(result.data(), new LoginImplSelector.SelectCallback() {
                    @Override
                    public void onSelected(long code, String message, LoginImpl impl) {
                        // A selection failure calls the callback directly instead of finishLogin,
                        // so the stored listener and the loaded config are left as they were.
                        if (code != 0 || null == impl) {
                            listener.onLoginFinished(code, message, null);
                            return;
                        }

                        // Stored only now, so handleNegotiation and getLoginListener see the
                        // listener of the running login.
                        loginListener = listener;

                        // Uses the config from this load, the same one just passed to select.
                        ClientConfig clientConfig = result.data();
                        impl.startLogin(
                                activity, clientConfig, config, listener, negotiationListener);
                    }
                });
            }
        });
    }

    /**
     * 一键登录。使用默认的账号协商逻辑，协商逻辑为空。
     */
    public void loginWithDefaultNegotiation(
            final Activity activity, final LoginCallback listener, final ButtonConfig config) {
        // Passing DefaultNegotiation makes LoginExchanger end the login as a failure whenever
        // account selection would be needed.
        login(activity, listener, new DefaultNegotiation(), config);
    }

    public void handleNegotiation(AccountInfo account) {
        Logger.errorFormat("======= Account Negotiation: %s", account);
        // With no current implementation the login ends with 100002 through the stored listener;
        // if that listener is already null, finishLogin only logs.
        if (loginSelector.getCurrentImpl() == null) {
            finishLogin(loginListener, 100002L,
                    ResourceUtils.getString3(ResourceUtils.getStringId("m4399_login_error_object_dead")));
        } else {
            // Only the account's nickname is passed on, and the account must not be null.
            loginSelector.getCurrentImpl().applyNegotiation(account.getNickname());
        }
    }

    public String getAppId() {
        // Requires init to have run first, since appInfo is null until then.
        return appInfo.getAppId();
    }

    public LoginImpl getLoginImpl() {
        return loginSelector.getCurrentImpl();
    }

    public String getSessionId() {
        return sessionId;
    }

    public LoginCallback getLoginListener() {
        return loginListener;
    }

    public QuickLoginLabels getQuickLoginLabels() {
        return quickLoginLabels;
    }

    private static final class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private static final OneKeyLogin INSTANCE = new OneKeyLogin();
    }
}

/*
 * Process-wide SDK state held in static fields: the application context, the init Options, a
 * lazily built thread pool and a Provider of app, user and channel strings. Building an Options
 * stores its context into the static appContext. init then stores the options, sets the logger
 * level, and initializes networking, components and, when enabled, the crash handler, all with
 * that context. Later getters read this state, and getOptions falls back to a fresh Options when
 * init has not stored one.
 */
package cn.m4399.operate.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import cn.m4399.operate.CrashHandler;
import cn.m4399.operate.ComponentInitializer;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.support.network.ImageLoader;
import cn.m4399.operate.support.network.NetworkInitializer;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OperateSdk {
    private static final int MIN_POOL_SIZE = 5;
    private static final int MAX_POOL_SIZE = 12;
    private static final int DEFAULT_LOG_LEVEL = Log.DEBUG;

    @SuppressLint("StaticFieldLeak")
    static Context appContext;
    private static Options options;
    private static ExecutorService executor;
    private static Provider provider;
    /**
     * Supplies the app name, user id and channel strings; set through setProvider.
     */
    public interface Provider {
        String getAppName();

        String getUserId();

        String getChannel();
    }

    public static void initLogger(String tag, String buildType) {
        Logger.init(tag, buildType);
    }

    public static void init(Options opts) {
        // Only init once.
        if (options != null && appContext != null) {
            return;
        }

        // Logged before options is stored, through Options.toString, which includes the context
        // and main directory.
        Logger.debugFormat("%s", opts);

        options = opts;
        Logger.updateLevel(opts.debuggable);

        // Init global dependencies
        NetworkInitializer.init(appContext);

        // Init all components.
        ComponentInitializer.init(appContext);

        // Install the crash handler only when crash upload is enabled.
        if (opts.uploadCrash) {
            CrashHandler.install();
        }
    }

    public static String getVersion() {
        return "1.1.0+37";
    }

    public static void setProvider(Provider p) {
        provider = p;
    }

    @NonNull
    public static Provider getProvider() {
        // Without setProvider, a provider returning empty strings for every value is created once
        // and reused, so callers never get null.
        if (provider == null) {
            provider = new Provider() {
                @Override
                public String getAppName() {
                    return "";
                }

                @Override
                public String getUserId() {
                    return "";
                }

                @Override
                public String getChannel() {
                    return "";
                }
            };
        }

        return provider;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static int getThemeId() {
        // Before init a fresh Options is used, which yields themeId 0.
        return OperateSdk.getOptions().themeId;
    }

    public static boolean isDebug() {
        // Reads options directly, so a call before init throws NullPointerException.
        return "debug".equalsIgnoreCase(options.sdkBuildType);
    }

    public static Options getOptions() {
        // The fresh Options keeps the current appContext, which its constructor sets again.
        return options == null ? new Options(appContext) : options;
    }

    public static ImageLoader getNetworkManager() {
        return ImageLoader.getInstance();
    }

    public static View inflateView(@LayoutRes int resId) {
        // With a null root, the layout attributes on the inflated root are not applied until the
        // view is added to a parent.
        return LayoutInflater.from(appContext).inflate(resId, null);
    }

    public static LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(appContext);
    }

    public static ExecutorService getExecutor() {
        // Created on the first call and kept; later calls return the same pool.
        if (executor == null) {
            executor = Executors.newFixedThreadPool(calcPoolSize());
        }

        return executor;
    }

    private static int calcPoolSize() {
        // Four threads per processor, clamped to 5..12: 1 core gives 4 and then 5, 2 cores give 8,
        // 4 cores give 16 and then 12.
        int poolSize = Runtime.getRuntime().availableProcessors() * 2 * 2;

        return poolSize < MIN_POOL_SIZE
                ? MIN_POOL_SIZE
                : Math.min(poolSize, MAX_POOL_SIZE);
    }

    /**
     * Internal options used to init SDK.
     */
    public static class Options {
        public String appId;
        /**
         * Defaults to an empty string, while the other string fields stay null until set.
         */
        public String authority = "";
        public String sdkName;
        public String sdkVersion;
        public String sdkKey;
        public String sdkBuildType;
        private String mainDir;
        public String userAgent;
        /**
         * Read by init, which installs the crash handler only when this is true; debuggable below
         * sets the Logger level there.
         */
        public boolean uploadCrash = false;
        public boolean debuggable;
        public boolean ignoreSslError = false;
        public boolean verbose;
        public int themeId;
        /**
         * Used by ActivityUtils.startActivityWithAnim as the transition animation resources; 0
         * until set.
         */
        public int enterAnim;
        public int exitAnim;
        public int themeColor;
        public int textColor;
        public int dialogStyle;

        public Options(@Nullable Context context) {
            // Writes the SDK-wide static context, replacing any earlier one; a null context clears
            // it.
            appContext = context;
        }

        public Options setAppId(String id) {
            appId = id;
            return this;
        }

        public Options setSdkName(String name) {
            sdkName = name;
            return this;
        }

        public Options setSdkKey(String key) {
            sdkKey = key;
            return this;
        }

        public Options setSdkVersion(String version) {
            sdkVersion = version;
            return this;
        }

        public Options setSdkBuildType(String buildType) {
            sdkBuildType = buildType;
            return this;
        }

        @Nullable
        public String getMainDir() {
            // Resolved lazily: the external files dir is preferred, the internal files dir is used
            // when that is null, and a subdirectory named sdkName is created in it. If creation
            // fails, mainDir stays unset, null is returned and the next call tries again. A value
            // given through setMainDir skips all of this.
            if (TextUtils.isEmpty(mainDir)) {
                File dir = appContext.getExternalFilesDir(null);
                if (dir == null) {
                    dir = appContext.getFilesDir();
                }
                if (FileUtils.createDir(dir, sdkName)) {
                    mainDir = dir.getAbsolutePath() + File.separator + sdkName;
                }
            }

            return mainDir;
        }

        /**
         * Set the root-dir for SDK.
         * Default at /Android/data/<package>/files/<SDK name> if it's empty.
         */
        public Options setMainDir(String s) {
            mainDir = s;
            return this;
        }

        public Options setAuthority(String a) {
            authority = a;
            return this;
        }

        public Options setUserAgent(String agent) {
            userAgent = agent;
            return this;
        }

        public Options setDebuggable(boolean debug) {
            debuggable = debug;
            return this;
        }

        public Options setIgnoreSslError(boolean ignore) {
            ignoreSslError = ignore;
            return this;
        }

        public Options setUploadCrash(boolean uploadCrash) {
            this.uploadCrash = uploadCrash;
            return this;
        }

        public Options setVerbose(boolean verbose) {
            this.verbose = verbose;
            return this;
        }

        public Options setThemeId(int themeId) {
            this.themeId = themeId;
            return this;
        }

        public Options setEnterAnim(int enterAnim) {
            this.enterAnim = enterAnim;
            return this;
        }

        public Options setExitAnim(int exitAnim) {
            this.exitAnim = exitAnim;
            return this;
        }

        public Options setThemeColor(int themeColor) {
            this.themeColor = themeColor;
            return this;
        }

        public Options setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Options setDialogStyle(int dialogStyle) {
            this.dialogStyle = dialogStyle;
            return this;
        }

        @Override
        public @NonNull String toString() {
            // Theme, animation and color fields are not included.
            return "Options{" +
                    "appContext=" + appContext +
                    ", appId='" + appId + '\'' +
                    ", authority='" + authority + '\'' +
                    ", sdkName='" + sdkName + '\'' +
                    ", sdkVersion='" + sdkVersion + '\'' +
                    ", sdkBuildType='" + sdkBuildType + '\'' +
                    ", mainDir='" + mainDir + '\'' +
                    ", userAgent='" + userAgent + '\'' +
                    ", uploadCrash=" + uploadCrash +
                    ", ignoreSslError=" + ignoreSslError +
                    ", debuggable=" + debuggable +
                    '}';
        }
    }

    public static class UserInfo {
        /**
         * Fields default to empty strings, so an unset field is not null unless a setter passes
         * null.
         */
        public String name = "";
        public String id = "";
        public String state = "";

        public UserInfo setName(String name) {
            this.name = name;
            return this;
        }

        public UserInfo setId(String id) {
            this.id = id;
            return this;
        }

        public UserInfo setState(String state) {
            this.state = state;
            return this;
        }

        @Override
        public @NonNull String toString() {
            return "She{" +
                    "name='" + name + '\'' +
                    ", id='" + id + '\'' +
                    ", state='" + state + '\'' +
                    '}';
        }
    }
}

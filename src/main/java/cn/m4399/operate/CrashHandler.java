/*
 * Installs a process-wide uncaught exception handler that writes crash reports for this SDK to
 * files under a crash directory, then passes the exception on to the handler that was set before.
 * A report holds device, app, SDK and user fields plus the full stack trace as key=value lines.
 * Outside debug mode, install also starts CrashReportTask on the thread pool with the crash
 * directory and a report URL.
 */
package cn.m4399.operate;

import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.OperateSdk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    static final String CRASH_SUFFIX = ".crash";
    private static final String REPORT_URL =
            "https://api.operator.example/openapiv2/report-index.html";
    private static final String PACKAGE_PREFIX = "cn.m4399";
    /**
     * Holds the result of getDeviceAbis, shared across calls.
     */
    private static String cachedAbis;

    /**
     * The handler that was the default before install, or null. It is kept so the normal crash
     * handling still runs.
     */
    private final Thread.UncaughtExceptionHandler previousHandler;
    private final String crashDir;

    private CrashHandler(String crashDir, Thread.UncaughtExceptionHandler previous) {
        this.crashDir = crashDir;
        previousHandler = previous;
    }

    public static void install() {
        String mainDir = OperateSdk.getOptions().getMainDir();
        String crashDir = mainDir + File.separator + "crash";

        // If the directory cannot be created, neither the handler nor the report task is set up.
        if (!FileUtils.createDir(crashDir)) {
            return;
        }

        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(crashDir,
                Thread.getDefaultUncaughtExceptionHandler()));
        if (!OperateSdk.isDebug()) {
            new CrashReportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    crashDir, REPORT_URL);
        }
    }

    /**
     * Get the device's supported ABIs, cached after the first call.
     *
     * @return ABIs string joined with spaces.
     */
    public static String getDeviceAbis() {
        if (!TextUtils.isEmpty(cachedAbis)) {
            return cachedAbis;
        }

        // API 21 and later list every supported ABI. Older devices give the primary and secondary
        // ABI with a literal plus between them, joined as "first + second".
        String[] abis = (android.os.Build.VERSION.SDK_INT >= 21) ?
                Build.SUPPORTED_ABIS :
                new String[]{Build.CPU_ABI, "+", Build.CPU_ABI2};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < abis.length; i++) {
            String sep = (i > 0) ? " " : "";
            sb.append(sep).append(abis[i]);
        }
        // An empty result is not reused, so the next call computes it again.
        return cachedAbis = sb.toString();
    }

    private boolean isOwnCrash(String trace) {
        // Only traces that mention the cn.m4399 package are saved. The directory is created again
        // here in case it was removed after install.
        return trace.contains(PACKAGE_PREFIX) && FileUtils.createDir(crashDir);
    }

    private String crashFilePath(long timestamp) {
        // Files are named by crash time in milliseconds, for example 1000.crash for a crash at
        // time 1000.
        return crashDir + File.separator + timestamp + CRASH_SUFFIX;
    }

    private String stackTraceToString(Throwable throwable) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // printStackTrace writes the whole trace, causes included, into the in-memory buffer
            // that is returned as a string.
            PrintStream printer = new PrintStream(baos);
            throwable.printStackTrace(printer);
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
                Logger.forceErrorFormat("Close stream failed: %s", e.getMessage());
            }
        }
        return baos.toString();
    }

    @Override
    public void uncaughtException(@NonNull Thread thread, @NonNull Throwable throwable) {
        String trace = stackTraceToString(throwable);
        if (isOwnCrash(trace)) {
            // Write crash info to file.
            try {
                long crashTime = System.currentTimeMillis();

                OperateSdk.Provider provider = OperateSdk.getProvider();
                OperateSdk.Options options = OperateSdk.getOptions();
                ChainedMap chain = new ChainedMap<>()
                        .chain("device_id", OperateSession.getInstance().getDeviceModel())
                        .chain("device_model", Build.MODEL)
                        .chain("device_model_version", Build.VERSION.RELEASE)
                        .chain("device_plateform_type", "Android")
                        .chain("device_network_type", DeviceInfo.getNetworkType())
                        .chain("device_abi_list", getDeviceAbis())
                        .chain("app_game_key", options.appId)
                        .chain("app_version",
                                AppUtils.getVersionName() + "+" + AppUtils.getVersionCode())
                        .chain("app_pkg_name", OperateSdk.getAppContext().getPackageName())
                        .chain("sdk_name", options.sdkKey)
                        .chain("sdk_version", options.sdkVersion)
                        .chain("user_id", provider.getUserId())
                        .chain("user_name", provider.getAppName())
                        .chain("user_state", provider.getChannel())
                        .chain("error_time", String.valueOf(crashTime))
                        .chain("error_msg", trace);

                FileWriter writer = new FileWriter(crashFilePath(crashTime));
                // Each chained pair is written as key=value, with pairs separated by newlines.
                writer.write(chain.string("%s=%s", "\n"));
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
                Logger.forceErrorFormat("Write trace message failed, %s", e.getMessage());
            }
        }
        // The exception is always forwarded, whether or not a file was written, so the previous
        // handler still runs.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}

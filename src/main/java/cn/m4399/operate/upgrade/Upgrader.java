/*
 * Static entry points for the in-app upgrade flow, each wiring an UpgradeModel to a UI callback:
 * check for an update, show the prompt, inspect the installed APK source, download, and install.
 * download saves either the patch or the full APK to the model's temp file, and install either
 * launches the installer on a local APK or first merges a local patch through TaskMerge. The
 * model's markPatchReady and markApkReady calls record progress between these steps, and install
 * chooses its path from hasLocalApk and hasLocalPatch.
 */
package cn.m4399.operate.upgrade;

import android.content.DialogInterface;
import android.os.AsyncTask;

import cn.m4399.operate.DujiaStats;
import cn.m4399.operate.FileDownloader;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ResultListener2;

import java.io.File;

public class Upgrader {
    /**
     * 1 << 20 is 1,048,576 bytes; kept as a float so divisions by it keep the fraction.
     */
    static final float BYTES_PER_MB = 1 << 20;

    public static void checkUpdate(ResultCallback<UpgradeModel> callback) {
        new UpdateChecker().check(callback);
    }

    public static void showDialog(UpgradeModel model, DialogInterface.OnDismissListener listener) {
        UpgradeDialogs.showUpgradeDialog(model, listener);
    }

    public static void checkSource(UpgradeProgress<UpgradeInfo> progress) {
        new ApkSourceTask(progress).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void download(final UpgradeModel model, final UpgradeProgress<Void> progress) {
        DujiaStats.reportEvent(DujiaStats.UPDATE_INSIDE_DOWNLOAD);

        final String filePath = model.tempFilePath();
        FileDownloader downloadTask = new FileDownloader(new ResultListener2<Void>() {
            @Override
            public void onStart() {
                progress.onStart();
            }

            @Override
            public void onProgress(long... values) {
                progress.onProgress(values);
            }

            @Override
            public void onFinish(AlResult<Void> result) {
                int code;
                // Codes 0 and -1 both mark the patch ready, whether a patch or a full APK was
                // fetched; any other code leaves the model unchanged.
                progress.onFinished(code = result.code(), result.message(), result.data());
                if (code == 0 || code == -1) {
                    model.markPatchReady();
                }
            }
        });

        // If the temp file cannot be created, code 3 is reported at once and neither onStart nor a
        // download happens.
        if (FileUtils.createFile(filePath)) {
            FileUtils.makeReadable(filePath);
            if (model.isPatchUpgrade()) {
                // Downloading patch
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        model.patchUrl(), filePath, model.patchMd5());
            } else {
                // Or downloading the APK
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        model.apkUrl(), filePath, model.apkMd5());
            }
        } else {
            progress.onFinished(3,
                    ResourceUtils.getString3(ResourceUtils.getStringId("m4399_download_error_io")), null);
        }
    }

    public static void install(final UpgradeModel model, final UpgradeProgress<Void> progress) {
        DujiaStats.reportEvent(DujiaStats.UPDATE_INSIDE_INSTALL);
        // A full APK already on disk is installed directly, reporting step 5 as TaskMerge does
        // after a merge.
        if (model.hasLocalApk()) {
            progress.onProgress(5L);

            if (!AppUtils.installApk(new File(model.tempFilePath()))) {
                progress.onFinished(3, ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_upd_error_launch_apk_installer")), null);
            }
        } else if (model.hasLocalPatch()) {
            TaskMerge mergeTask = new TaskMerge();
            mergeTask.setProgress(new UpgradeProgress<Void>() {

                @Override
                public void onStart() {
                    progress.onStart();
                }

                @Override
                public void onProgress(long... values) {
                    progress.onProgress(values);
                    // Step 5 from TaskMerge means the merged APK was written, so the model is
                    // marked as holding a ready APK before the installer is launched.
                    if (values[0] == 5L) {
                        model.markApkReady();
                    }
                }

                @Override
                public void onFinished(int code, String message, Void data) {
                    progress.onFinished(code, message, null);
                }
            });
            // TaskMerge reads the installed APK path first and the patch path second, matching the
            // order passed here.
            mergeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, model.getSourceDir(), model.tempFilePath());
        } else {
            progress.onFinished(3, ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_upd_error_no_file")), null);
        }
    }
}

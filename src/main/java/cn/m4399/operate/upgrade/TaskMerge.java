/*
 * Rebuilds a new APK on a background thread by applying a downloaded patch to the installed APK
 * through the native applyPatch call. execute takes the old APK path first and the patch path
 * second. The output path is kept in a field so onPostExecute can hand it to the installer on
 * success or delete it on failure. Progress steps 4 and 5 mark the start of the merge and a
 * successful merge.
 */
package cn.m4399.operate.upgrade;

import android.os.AsyncTask;
import android.support.annotation.Keep;

import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.FileUtils;

import java.io.File;

class TaskMerge extends AsyncTask<String, Void, AlResult<Void>> {
    UpgradeProgress<Void> progress;
    private String outputPath;

    /**
     * A return value of 0 is treated as success; any other value becomes a merge failure with code
     * 2.
     */
    @Keep
    public static native int applyPatch(String patchPath, String oldAPKPath, String newAPKPath);

    public void setProgress(UpgradeProgress<Void> progress) {
        this.progress = progress;
    }

    @Override
    protected void onPreExecute() {
        if (progress != null) {
            progress.onProgress(4L);
        }
    }

    @Override
    protected void onPostExecute(AlResult<Void> result) {
        if (progress != null) {
            if (result.success()) {
                progress.onProgress(5L);
                // On success onFinished is called only if the installer cannot be launched;
                // otherwise step 5 is the last signal the listener gets from this task.
                if (!AppUtils.installApk(new File(outputPath))) {
                    progress.onFinished(3, ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_upd_error_launch_apk_installer")), null);
                }
            } else {
                progress.onFinished(result.code(), result.message(), null);
                if (outputPath != null) {
                    FileUtils.deleteFile(outputPath);
                }
            }
        } else {
            Logger.debug("Patch merge finished, bug progress listener is null");
        }
    }

    @Override
    protected AlResult<Void> doInBackground(String... params) {
        String oldApk = params[0];
        String patch = params[1];

        if (!FileUtils.isReadable(patch) || !FileUtils.isReadable(oldApk)) {
            return new AlResult<>(1, false, ResourceUtils.getStringId("m4399_ope_upd_error_file_access"));
        }

        // Strips ".patch" from the patch path, e.g. /dir/game.apk.patch becomes /dir/game.apk; any
        // stale file there is removed and an empty readable file created for the native call to
        // write into.
        outputPath = patch.replace(".patch", "");
        FileUtils.deleteFile(outputPath);
        if (!FileUtils.createFile(outputPath)) {
            return new AlResult<>(1, false, ResourceUtils.getStringId("m4399_ope_upd_error_merge_io"));
        }
        // Make it readable.
        FileUtils.makeReadable(outputPath);
        Logger.debugFormat("%s, %s, %s", patch, oldApk, outputPath);
        int result = applyPatch(patch, oldApk, this.outputPath);
        return result == 0
                ? AlResult.OK
                : new AlResult<>(2, false, ResourceUtils.getStringId("m4399_ope_upd_error_merge_xdelta3"));
    }
}

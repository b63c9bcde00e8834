/*
 * Runs on a background thread to gather what the update check needs about the installed package:
 * the path of its APK, that file's MD5, and a directory to download into. onPreExecute signals
 * start on the UI thread, doInBackground passes those three values to UpdateChecker.fetch, and
 * onPostExecute forwards the result's code, message and data to the progress listener. When the
 * application info cannot be read, the task ends early with code 3 and a source-error message.
 */
package cn.m4399.operate.upgrade;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;

import cn.m4399.operate.Md5Utils;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.OperateSdk;
import cn.m4399.operate.support.ResourceUtils;

import java.io.File;

class ApkSourceTask extends AsyncTask<Void, Void, AlResult<UpgradeModel>> {
    private final UpgradeProgress<UpgradeInfo> progress;

    ApkSourceTask(UpgradeProgress<UpgradeInfo> progress) {
        this.progress = progress;
    }

    private String getSourceDir() {
        ApplicationInfo applicationInfo = AppUtils.getApplicationInfo2();
        return applicationInfo != null ? applicationInfo.sourceDir : null;
    }

    /**
     * Prefers the app-specific external files directory when storage is mounted and its free space
     * exceeds 1.5 times the installed APK size; otherwise falls back to an sdk-named folder under
     * the internal cache dir, which is created and made readable.
     */
    private String chooseDownloadDir(String sourceApk) {
        String sdkDirName = OperateSdk.getOptions().sdkName;
        Context context = OperateSdk.getAppContext();

        /*----- 选择优先选择外部存储私有路径下的空间 -----*/
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = context.getExternalFilesDir(null);
            if (file != null && file.exists()) {
                StatFs statFs = new StatFs(file.getPath());
                // Both sizes are whole MB: free space is (blocks >> 10) * (blockSize >> 10), e.g.
                // 2,000,000 blocks of 4096 bytes give 1953 * 4 = 7812 MB, while an APK under 1 MB
                // shifts down to 0.
                long sizeOfApk = new File(sourceApk).length() >> 20; // Unit: MB
                long available = (statFs.getAvailableBlocks() >> 10) * (statFs.getBlockSize() >> 10);// Unit: MB
                double magnification = 1.5; // 预留1.5倍
                if (available > sizeOfApk * magnification) {
                    // The external path gets the sdk name appended but, unlike the internal
                    // fallback, is not created here.
                    return file.getAbsolutePath() + File.separator + sdkDirName;
                }
            }
        }

        String internalDir = context.getCacheDir().getAbsolutePath() + File.separator + sdkDirName;
        FileUtils.createDir(internalDir);
        FileUtils.makeReadable(internalDir);
        return internalDir;
    }

    @Override
    protected void onPreExecute() {
        progress.onStart();
    }

    @Override
    protected void onPostExecute(AlResult<UpgradeModel> modelAlResult) {
        progress.onFinished(modelAlResult.code(), modelAlResult.message(), modelAlResult.data());
    }

    @Override
    protected AlResult<UpgradeModel> doInBackground(Void... params) {
        String localApkPath = getSourceDir();
        if (localApkPath == null) {
            return new AlResult<>(3, false, ResourceUtils.getStringId("m4399_ope_upd_check_source_error"));
        }
        String md5 = Md5Utils.fileMd5(new File(localApkPath));
        String downloadDir = chooseDownloadDir(localApkPath);
        return UpdateChecker.fetch(localApkPath, md5, downloadDir);
    }
}

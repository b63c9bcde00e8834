/*
 * Tracks one file download, keyed by its URL. start hands the URL to the system DownloadManager
 * when the SDK main directory can be created. It falls back to a system view intent when the
 * directory can't be created, when the manager is unavailable or when enqueueing throws. It then
 * marks the task as started and registers it in ComponentInitializer.downloads under its URL.
 * getStatus returns 0 when a given package is already installed; otherwise it returns the stored
 * status, turning a finished status back to 1 when its file is gone.
 */
package cn.m4399.operate;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.File;

import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.OperateSdk;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.network.HeaderMap;

public class DownloadTask {
    /**
     * Stored as requestId when the system intent is used, since no DownloadManager id exists then.
     */
    private static final long INVALID_ID = -1;
    final String url;
    long requestId;
    String filePath;
    String fileName;
    String pkgName;
    /**
     * Starts at 1, and start sets it to 2; these are the only values assigned in this class.
     */
    int status = 1;

    /**
     * Create download task.
     *
     * @param url Download url with file name.
     */
    DownloadTask(@NonNull String url) {
        this.url = url;
        this.fileName = url.substring(url.lastIndexOf('/') + 1);
        this.filePath = OperateSdk.getOptions().getMainDir() + File.separator + fileName;
    }


    private static long startSystemIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK is required because the application context, not an activity, starts the
        // intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        OperateSdk.getAppContext().startActivity(intent);
        return INVALID_ID;
    }

    /**
     * Returns the DownloadManager id, or INVALID_ID when it falls back to the system intent.
     */
    private static long enqueueDownload(String url, String file) {
        DownloadManager dm = (DownloadManager) OperateSdk.getAppContext()
                .getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // Saves into the app's external files directory, in a folder named after sdkName, under
        // the given file name.
        request.setDestinationInExternalFilesDir(
                OperateSdk.getAppContext(),
                File.separator + OperateSdk.getOptions().sdkName + File.separator,
                file);
        request.setDescription(ResourceUtils.getString3(ResourceUtils.getStringId("m4399_download_message_download_dir")));
        request.addRequestHeader("User-Agent", HeaderMap.getUserAgent());
        request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
        );
        request.setAllowedNetworkTypes(
                DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI
        );
        request.setVisibleInDownloadsUi(true);
        try {
            // getSystemService can return null, and then the system intent is used instead.
            if (dm != null) {
                return dm.enqueue(request);
            } else {
                Logger.debug("DownloadManager invalid, use system intent instead");
                return startSystemIntent(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("Downloading by DownloadManager failed, use system intent instead");
            return startSystemIntent(url);
        }
    }

    /**
     * Specify the package name used to check whether the downloaded app is already installed.
     *
     * @param pkgName The package name of the download app.
     */
    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void start() {
        // The DownloadManager path runs only when the main directory exists or can be created.
        requestId = FileUtils.createDir(OperateSdk.getOptions().getMainDir())
                ? enqueueDownload(url, fileName)
                : startSystemIntent(url);
        status = 2;
        // A second start with the same URL replaces the earlier entry in the map.
        ComponentInitializer.downloads.put(url, this);
        Logger.debugFormat("Download start: %s, %s, %s", url, requestId, fileName);
    }

    public int getStatus() {
        return getStatus(false);
    }

    /**
     * Passing true skips the installed-package check, so the caller gets the download state even
     * when the app is installed; e.g. status 8 with its file deleted returns 1.
     */
    public int getStatus(boolean forceDownload) {
        if (!forceDownload && !TextUtils.isEmpty(pkgName) && AppUtils.isPackageInstalled(pkgName))
            return 0;
        // Status 8 only counts while the downloaded file still exists
        return status == 8
                ? filePath != null && new File(filePath).exists() ? 8 : 1
                : status;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getUrl() {
        return url;
    }

    @NonNull
    @Override
    public String toString() {
        return "UrlProjection{" +
                "url='" + url + '\'' +
                ", requestId=" + requestId +
                ", filepath='" + filePath + '\'' +
                ", pkgName='" + pkgName + '\'' +
                ", status=" + status +
                '}';
    }
}

package cn.m4399.operate;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;

import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the downloads by URL. A task's status is a DownloadManager status (1 pending, 2
 * running, 8 done, 16 failed), or 0 when its package is installed; subclasses act on it in
 * onTaskReady.
 */
public class ComponentInitializer {
    /**
     * Keyed by download URL. The completion receiver reads this map, and other callers can reach
     * it through checkUrl.
     */
    static final Map<String, DownloadTask> downloads = new ConcurrentHashMap<>();

    /**
     * Listens for finished downloads to update the status of their tasks.
     */
    public static void init(Context context) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This is -1 when the broadcast carries no download id.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Every task with a matching request id is updated, not only the first one.
                for (DownloadTask task : downloads.values()) {
                    if (task.requestId == id) {
                        // The broadcast does not carry the outcome, so the status is read back
                        // from the download provider.
                        task.status = queryStatus(context, id);
                        Logger.debugFormat("Download finished: %s", task);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The broadcast comes from the download provider, another app.
        if (Build.VERSION.SDK_INT >= 33) {
            // API 33 added the flag argument; older releases only take the filter.
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Returns STATUS_FAILED (16) when there is no download service or no row for the id, so
     * onTaskReady starts such a task again.
     */
    private static int queryStatus(Context context, long id) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = dm == null ? null : dm.query(new DownloadManager.Query().setFilterById(id));
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return DownloadManager.STATUS_FAILED;
    }

    /**
     * @return The registered task of the URL, or a new one not yet started; pkg names the app it
     * installs (null: none).
     */
    public static DownloadTask checkUrl(String url, String pkg) {
        DownloadTask task = downloads.get(url);
        if (task == null) {
            task = new DownloadTask(url);
        }
        // The package name is overwritten even on a registered task, so the latest caller's value
        // wins, including null.
        task.setPkgName(pkg);
        return task;
    }

    public void downloadPackage(String url, String pkg) {
        process(checkUrl(url, pkg));
    }

    /**
     * A file download started from a web page.
     */
    public void startDownload(String url) {
        downloadPackage(url, null);
    }

    public void process(DownloadTask task) {
        onTaskReady(task);
    }

    /**
     * Installs a finished download, leaves an installed or running one, starts any other.
     */
    protected void onTaskReady(DownloadTask task) {
        int status = task.getStatus();
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            AppUtils.installApkPath(task.getFilePath());
        } else if (status != 0 && status != DownloadManager.STATUS_RUNNING) {
            task.start();
        }
    }
}

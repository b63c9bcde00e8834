/*
 * Downloads a remote file in the background, resuming from the bytes already on disk.
 * doInBackground first sends a HEAD request, following 301 and 302 by hand, to learn the final URL
 * and size, kept in downloadUrl and contentLength. It then issues a ranged GET starting at the
 * local file's length and appends or rewrites the file depending on whether the server answered
 * 206. Progress passes through publishProgress to onProgressUpdate, where a first update with
 * count 0 signals the start, and the final AlResult reaches the listener in onPostExecute. When an
 * expected MD5 is given, a mismatching file is deleted and reported as a failure.
 */
package cn.m4399.operate;

import android.os.AsyncTask;
import android.text.TextUtils;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultListener2;
import cn.m4399.operate.support.network.HeaderMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file, resuming from the part already on disk.
 */
public class FileDownloader extends AsyncTask<String, Long, AlResult<Void>> {
    /**
     * Already done.
     */
    public static final int RESULT_ALREADY_DONE = -1;
    /**
     * Download finished.
     */
    public static final int RESULT_SUCCESS = 0;
    /**
     * Download failed.
     */
    public static final int RESULT_FAILED = 3;
    /**
     * Zero serves both as the "size unknown" value checked against contentLength and as the start
     * offset passed to write.
     */
    private static final int STATE_IDLE = 0;
    private static final int BUFFER_SIZE = 16 * 1024;
    private static final int CONNECT_TIMEOUT = 30 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;
    private final ResultListener2<Void> listener;
    /**
     * contentLength and downloadUrl are filled in by probeContentLength and read afterwards by
     * doInBackground, so the probe has to run before the GET.
     */
    private long contentLength = 0;
    private String downloadUrl;

    public FileDownloader(ResultListener2<Void> listener) {
        this.listener = listener;
    }

    /**
     * 获取远程文件URL和大小。当系统返回302时，跟踪至新地址，获取这个新地址的下载URL和大小。若返回200，则使用当前。
     *
     * @param url 远程文件的URL
     */
    private boolean probeContentLength(String url) {
        // Recurses once per redirect; any other status leaves the result false, and a missing
        // Content-Length makes parseLong throw, which is caught and logged so the method returns
        // false.
        boolean result = false;

        HttpURLConnection conn;
        try {
            conn = openConnection(url);
            conn.setRequestMethod("HEAD");

            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                downloadUrl = url;
                contentLength = Long.parseLong(conn.getHeaderField("Content-Length"));
                result = true;
            } else if (status == HttpURLConnection.HTTP_MOVED_PERM ||
                    status == HttpURLConnection.HTTP_MOVED_TEMP) {
                // downloadUrl takes the Location value before recursing, so after a redirect it
                // holds the address that the later GET will use.
                downloadUrl = conn.getHeaderField("Location");
                if (!TextUtils.isEmpty(downloadUrl)) {
                    result = probeContentLength(downloadUrl);
                }
            }

            conn.disconnect();
        } catch (Exception e) {
            Logger.forceErrorFormat("Get file content length failed: %s, %s", url, e.getMessage());
        }

        return result;
    }


    private HttpURLConnection openConnection(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // 连接时间
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        // 设置请求属性
        connection.setRequestProperty("Charset", "UTF-8");
        // An empty Accept-Encoding stops HttpURLConnection from adding gzip by itself, so the
        // bytes read match the Content-Length reported by the HEAD request.
        connection.setRequestProperty("Accept-Encoding", "");
        // 设置User-Agent
        connection.setRequestProperty("User-Agent", HeaderMap.getUserAgent());

        // 忽略自动重定向，这样我们可以手动获取重定向后的地址，才能获取文件大小。
        connection.setInstanceFollowRedirects(false);

        return connection;
    }

    @Override
    protected void onPostExecute(AlResult<Void> result) {
        if (listener != null) {
            listener.onFinish(result);
        } else {
            Logger.debug("Download finished, but Downloader listener is null!");
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // Only updates whose byte count is a multiple of 100 are logged, to keep the log short.
        if (Logger.isEnabled() && (values[0] % 100 == 0)) {
            Logger.debugFormat("Downloading: %s, %s", values[0], values[1]);
        }

        if (listener != null) {
            // The count 0 is the start signal published once before the copy loop; every later
            // update is reported as progress.
            if (values[0] == 0) {
                listener.onStart();
            } else {
                listener.onProgress(values[0], values[1]);
            }
        }
    }

    /**
     * If `params.length` is 3, means check md5 of the downloaded file. Pass md5 string on last
     * index of `params` as the fixed md5 of file.
     *
     * @param params params[0]: download file url, params[1]: target file path, params[2]: fixed md5
     * @return Result object, can't be null.
     */
    @Override
    protected AlResult<Void> doInBackground(String... params) {
        File file = new File(params[1]);

        long totalWriteSize = 0;
        if (file.exists()) {
            totalWriteSize = file.length();
        }

        // 获取远程文件大小
        boolean remoteExisted = probeContentLength(params[0]);
        Logger.debugFormat("+++++++++: %s, %s, %s, %s", file, totalWriteSize, downloadUrl,
                contentLength);
        // Example: with 1,000 bytes on disk and a reported size of 1,000 the method returns
        // RESULT_ALREADY_DONE without a GET; a failed probe or a size of 0 returns RESULT_FAILED.
        if (remoteExisted && contentLength != STATE_IDLE) {
            if (contentLength == totalWriteSize) {
                return new AlResult<>(RESULT_ALREADY_DONE, true,
                        ResourceUtils.getStringId("m4399_download_success_already"));
            }
        } else {
            return new AlResult<>(RESULT_FAILED, false,
                    ResourceUtils.getStringId("m4399_download_error_head"));
        }

        InputStream in = null;
        FileOutputStream stream = null;
        try {
            HttpURLConnection connection = openConnection(downloadUrl);
            // 读取时间
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("GET");
            // 分块下载
            String rangeSize = "bytes=" + totalWriteSize + "-" + contentLength;
            connection.setRequestProperty("Range", rangeSize);

            in = connection.getInputStream();
            // Any status other than 206 means the server sent the whole body, so the count resets
            // and the file below is rewritten from the start.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                totalWriteSize = 0;
            }

            // Append mode when the range was honoured, so new bytes follow the part already present.
            stream = new FileOutputStream(file, totalWriteSize > 0);

            byte[] buffer = new byte[BUFFER_SIZE];
            int len;

            // Later counts include the bytes already on disk, so a resumed download reports
            // progress starting from its offset, not from zero.
            publishProgress(0L, contentLength);
            while ((len = in.read(buffer)) != -1) {
                stream.write(buffer, STATE_IDLE, len);

                totalWriteSize += len;
                publishProgress(totalWriteSize, contentLength);
            }

            if (Logger.isEnabled()) {
                Logger.debugFormat("+++++++++: md5sum: %s", Md5Utils.fileMd5(file));
            }

            // The check runs only when a third parameter was given; with two parameters md5Valid
            // is true.
            boolean md5Valid = params.length != 3 || Md5Utils.verifyFileMd5(params[1], params[2]);
            if (md5Valid) {
                return new AlResult<>(RESULT_SUCCESS, true,
                        ResourceUtils.getStringId("m4399_download_toast_success"));
            } else {
                // A file that fails the check is deleted so the next run downloads it afresh
                // instead of resuming from bad bytes.
                if (!file.delete()) {
                    Logger.forceErrorFormat("Delete file failed: %s", file);
                }
                return new AlResult<>(RESULT_FAILED, false,
                        ResourceUtils.getStringId("m4399_download_error_md5"));
            }
        } catch (Exception e) {
            e.printStackTrace();

            Logger.forceErrorFormat("Download file failed: %s, %s", downloadUrl, e.getMessage());

            // Any exception during the GET or the copy, such as a read timeout, ends as
            // RESULT_FAILED; bytes already written stay on disk for a later resume.
            return new AlResult<>(RESULT_FAILED, false,
                    ResourceUtils.getStringId("m4399_download_error_io"));
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                Logger.forceErrorFormat("Close stream failed: %s, %s", downloadUrl, e.getMessage());
            }
        }
    }
}

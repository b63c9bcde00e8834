package cn.m4399.operate;

/**
 * Listener of the upgrade calls of {@link OperateApi}: check, download and install.
 *
 * @param <T> The result of processing
 */
public abstract class UpgradeProgress<T> {
    /**
     * Invoked before processing the request.
     */
    public void onStart() {
        /* Override it if needed. */
    }

    /**
     * Invoked while processing: bytes done and total bytes of a download, or a step (4: merging
     * the patch, 5: the APK is ready to install).
     */
    public void onProgress(long... progress) {
        /* Override it if needed. */
    }

    /**
     * Invoked when the processing finished.
     *
     * @param code    Result code
     * @param message Result message
     * @param data    Result data
     */
    public abstract void onFinished(int code, String message, T data);
}

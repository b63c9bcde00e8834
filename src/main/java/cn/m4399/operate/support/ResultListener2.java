package cn.m4399.operate.support;

/**
 * Listener attached to calling of public interfaces of SDK.
 *
 * @param <Result> The result of processing
 */
public class ResultListener2<Result> {
    /**
     * Invoked before processing the request.
     */
    public void onStart() {
        /* Override it if needed. */
    }

    /**
     * Invoked when updates progress to listener while processing.
     *
     * @param progress Some parameter indicates the progress.
     */
    public void onProgress(long... progress) {
        /* Override it if needed. */
    }

    /**
     * A callback invoked when the processing finished.
     *
     * @param result The final result
     */
    public void onFinish(AlResult<Result> result) {
        /* Override it if needed. */
    }
}

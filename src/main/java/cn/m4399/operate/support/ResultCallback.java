package cn.m4399.operate.support;

/**
 * The reciprocal listener attached to a request.
 *
 * @param <T> The type of the result data.
 */
public interface ResultCallback<T> {
    /**
     * Invoked when the request or operation finished.
     *
     * @param result The processed result.
     */
    void onResult(AlResult<T> result);
}

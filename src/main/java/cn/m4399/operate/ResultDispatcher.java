package cn.m4399.operate;

/**
 * Receives the outcome of a request: the response, or the error that ended it.
 */
public interface ResultDispatcher {
    void dispatch(HttpResponse2 response);

    /**
     * For a request that ended in an error instead of a response.
     */
    void dispatch(ErrorResult errorResult);
}

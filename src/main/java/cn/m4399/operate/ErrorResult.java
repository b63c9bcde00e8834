package cn.m4399.operate;

/**
 * The error code that ended a request.
 */
public class ErrorResult {
    final int code;

    private ErrorResult(int code) {
        this.code = code;
    }

    /**
     * A new instance on each call; two results compare by identity, not by code.
     */
    public static ErrorResult of(int code) {
        return new ErrorResult(code);
    }
}

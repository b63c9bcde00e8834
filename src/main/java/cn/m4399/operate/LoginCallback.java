package cn.m4399.operate;

/**
 * The end of a one-key login: code 0 carries the exchanged login; otherwise the code tells why it
 * stopped (80200 left the page, 80201 chose another way, 102 aborted) and the info is null.
 */
public interface LoginCallback {
    /**
     * Read info only when code is 0.
     */
    void onLoginFinished(long code, String message, LoginInfo2 info);
}

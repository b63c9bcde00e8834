package cn.m4399.operate.account.onekey.main;

/**
 * Result and state codes shared by the one-key login flow; RESULT_OK and RESULT_SUCCESS are both
 * 0, so either tests for success.
 */
public class ResultCodes {
    /**
     * Login result, success
     */
    public static final int RESULT_OK = 0;
    /**
     * Success
     */
    public static final int RESULT_SUCCESS = 0;
    /**
     * Login cancelled by users
     */
    public static final int CODE_CANCELLED = 3;
    /**
     * Unknown error
     */
    public static final int CODE_ERROR = 100001;
    /**
     * Unknown timeout
     */
    public static final int CODE_TIMEOUT = 100002;

    /**
     * Network error
     */
    public static final int CODE_NETWORK_ERROR = -10008;

    /**
     * Login call before init
     */
    public static final int CODE_NOT_INIT = 80103;
    /**
     * Not support one-key-login function for the network env
     */
    public static final int CODE_PRE_LOGIN_FAILED = 80104;
    /**
     * Without permission error
     */
    public static final int CODE_NO_PERMISSION = 80101;
    /**
     * Left the default auth view actively
     */
    public static final int CODE_BACK_PRESSED = 80200;
    /**
     * Use other way to login
     */
    public static final int CODE_OTHER_LOGIN_WAY = 80201;

    /**
     * Loading state: started
     */
    static final int STATE_INIT = 1;
    /**
     * Loading state: login again
     */
    static final int STATE_LOGIN = 2;
    /**
     * Loading state: pending
     */
    static final int STATE_PENDING = 4;
    /**
     * Loading state: done
     */
    static final int STATE_DONE = 5;
}

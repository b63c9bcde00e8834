/*
 * Sorts string status codes into three sets and answers membership queries on them. Every
 * retryable code is also a login error, and every login error is in the known set. So when
 * isRetryable is true, isLoginError and isKnownCode are true as well.
 */
package cn.m4399.operate;

import java.util.HashSet;
import java.util.Set;

/**
 * Status codes and the groups they belong to.
 */
public final class StatusCodes {
    public static final String CODE_0 = "0";
    public static final String CODE_39 = "39";
    public static final String CODE_54 = "54";
    public static final String CODE_55 = "55";
    public static final String CODE_77 = "77";
    public static final String CODE_126 = "126";
    public static final String CODE_136 = "136";
    public static final String CODE_160 = "160";

    public static final String CODE_222 = "222";

    public static final String CODE_161 = "161";
    public static final String CODE_162 = "162";
    public static final String CODE_163 = "163";

    /**
     * Filled only in the static block below and never modified afterwards.
     */
    private static final Set<String> ALL_CODES = new HashSet<>();
    private static final Set<String> LOGIN_ERROR_CODES = new HashSet<>();
    private static final Set<String> RETRY_CODES = new HashSet<>();

    static {
        ALL_CODES.add(CODE_0);
        ALL_CODES.add(CODE_39);
        ALL_CODES.add(CODE_54);
        ALL_CODES.add(CODE_55);
        ALL_CODES.add(CODE_77);
        ALL_CODES.add(CODE_126);
        ALL_CODES.add(CODE_136);
        ALL_CODES.add(CODE_222);
        ALL_CODES.add(CODE_160);
        ALL_CODES.add(CODE_161);
        ALL_CODES.add(CODE_162);
        ALL_CODES.add(CODE_163);

        LOGIN_ERROR_CODES.add(CODE_160);
        LOGIN_ERROR_CODES.add(CODE_222);
        LOGIN_ERROR_CODES.add(CODE_161);
        LOGIN_ERROR_CODES.add(CODE_162);
        LOGIN_ERROR_CODES.add(CODE_163);

        RETRY_CODES.add(CODE_161);
        RETRY_CODES.add(CODE_162);
        RETRY_CODES.add(CODE_163);
    }

    public static boolean isKnownCode(String code) {
        // Matching uses exact string equality, so "00" or " 0" is unknown, and null gives false.
        return ALL_CODES.contains(code);
    }

    public static boolean isLoginError(String code) {
        // True for 160, 222, 161, 162 and 163; a successful "0" is not a login error.
        return LOGIN_ERROR_CODES.contains(code);
    }

    public static boolean isRetryable(String code) {
        return RETRY_CODES.contains(code);
    }
}

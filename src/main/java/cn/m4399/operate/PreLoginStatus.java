/*
 * Holds a pre-login result code, a masked phone number and an operator constant parsed from a
 * two-letter code.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

/**
 * 预登录状态：返回码、运营商类型与脱敏手机号。
 */
public class PreLoginStatus {

    // 运营商
    // operators
    public static final int OPERATOR_CM = 0; // 中国移动 (China Mobile)
    public static final int OPERATOR_CU = 1; // 中国联通 (China Unicom)
    public static final int OPERATOR_CT = 2; // 中国电信 (China Telecom)
    public static final int OPERATOR_OTHER = 3;

    /**
     * All three fields are final and fixed in the constructor.
     */
    private final long code;
    private final String desensitisedPhone;
    private final int operatorType;

    public PreLoginStatus(long code, String operatorType, String desensitisedPhone) {
        this.code = code;
        this.desensitisedPhone = desensitisedPhone;
        this.operatorType = parseOperatorType(operatorType);
    }

    /**
     * Matching is exact and case-sensitive: CM, CU and CT give 0, 1 and 2. Anything else,
     * including lowercase or null, gives OPERATOR_OTHER, which is 3.
     */
    private static int parseOperatorType(String operatorType) {
        if ("CM".equals(operatorType)) {
            return OPERATOR_CM;
        } else if ("CU".equals(operatorType)) {
            return OPERATOR_CU;
        } else if ("CT".equals(operatorType)) {
            return OPERATOR_CT;
        }

        return OPERATOR_OTHER;
    }

    public long getCode() {
        return code;
    }

    public int getOperatorType() {
        return operatorType;
    }

    public String getDesensitisedPhone() {
        return desensitisedPhone;
    }

    /**
     * Prints the operator as its int, so CU appears as 1, not as the original string.
     */
    @NonNull
    @Override
    public String toString() {
        return "PreLoginStatus{" +
                "code=" + code +
                ", operatorType=" + operatorType +
                ", desensitisedPhone='" + desensitisedPhone + '\'' +
                '}';
    }
}

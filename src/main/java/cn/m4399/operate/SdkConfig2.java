/*
 * Holds a user's account fields and a result state, adding to the inherited success flag and
 * resultCode a rule that maps them to one of three integer results.
 */
package cn.m4399.operate;

public final class SdkConfig2 extends SdkBaseConfig {

    public static final int RESULT_SUCCESS = 1;         // 成功
    public static final int RESULT_FAILED = 2;          // 失败
    public static final int RESULT_APPKEY_ERROR = 3;

    /**
     * Compared with resultCode to tell a key error apart from other failures.
     */
    public static final String APPKEY_ERROR = "APPKEY_ERROR";
    public static final String SUCCESS = "SUCCESS";         // 成功

    public String userId;
    public String subscribeFlag;    // 0-未订阅,1-已订阅
    public String count;
    public String accessToken;
    public String phone;
    public String avatarUrl;
    public String mobile;
    public String nickname;
    /**
     * Starts as an empty string, unlike the other fields, which start null.
     */
    public String extraInfo = "";

    private String getExtraInfo() {
        return extraInfo;
    }

    private void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * A successful response still counts as failed without an access token: success with an empty
     * token gives 2, success with a token gives 1, and a failure gives 3 only when resultCode
     * equals APPKEY_ERROR, otherwise 2.
     */
    private int resolveState() {
        if (success) {
            return StringChecker.isEmpty(accessToken)
                    ? RESULT_FAILED : RESULT_SUCCESS;
        } else if (APPKEY_ERROR.equals(resultCode)) {
            return RESULT_APPKEY_ERROR;
        }

        return RESULT_FAILED;
    }

    /**
     * Only the exact string 1 counts as subscribed; null, 0 or anything else is false.
     */
    private boolean isSubscribeFlag() {
        return "1".equals(subscribeFlag);
    }

    /**
     * A missing count reads as the string 0.
     */
    private String getCount() {
        return count == null ? "0" : count;
    }

    private String getAccessToken() {
        return accessToken;
    }

    private void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    private String getUserId() {
        return userId;
    }

    private void setUserId(String userId) {
        this.userId = userId;
    }

    private String getSubscribeFlag() {
        return subscribeFlag;
    }

    private void setSubscribeFlag(String subscribeFlag) {
        this.subscribeFlag = subscribeFlag;
    }

    private void setCount(String count) {
        this.count = count;
    }

    private String getPhone() {
        return phone;
    }

    private void setPhone(String phone) {
        this.phone = phone;
    }

    private String getAvatarUrl() {
        return avatarUrl;
    }

    private void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    private String getNickname() {
        return nickname;
    }

    private void setNickname(String nickname) {
        this.nickname = nickname;
    }

    private String getMobile() {
        return mobile;
    }

    private void setMobile(String mobile) {
        this.mobile = mobile;
    }

}

/*
 * Keeps per-user floating-ball flags in Preferences. Each key is a fixed prefix, an underscore and
 * the current session user's uid, so one user's read, click and prompt state never shows for
 * another. The take and check methods read a flag and, if it has not flipped yet, store the
 * flipped value, so the first call returns a different result from every later one.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.OperateSession;

public class BallPrefs {
    private static final String KEY_NEW_MSG = "key_has_click_new_msg";
    private static final String KEY_FIRST_CREATE_BALL = "key_first_create_ball";
    private static final String KEY_CLICKED_BALL = "key_has_clicked_ball";
    private static final String KEY_PROMPT_NOTICE = "key_has_prompt_notice";

    // 判断 id 是否与已记录的最新消息 id 相同，即该消息已读
    public boolean isMsgRead(String newMsgId) {
        String lastMsgId = Preferences.getString(buildNewMsgKey(), null);
        // With nothing stored, lastMsgId is null and the result is false. newMsgId must not be
        // null, because equals is called on it.
        return newMsgId.equals(lastMsgId);
    }

    // 记录最新已读消息 id
    void saveReadMsg(String newMsgId) {
        Preferences.putString4(buildNewMsgKey(), newMsgId);
    }

    // 首次创建悬浮球时返回 true，并清除该标记
    boolean takeFirstCreateBall() {
        boolean first = Preferences.getBoolean(buildFirstCreateBallKey(), true);
        if (first) {
            Preferences.putBoolean2(buildFirstCreateBallKey(), false);
        }
        return first;
    }

    // 是否已提示过该通知；未提示则记录标识并返回 false
    boolean checkAndMarkPrompt(String message) {
        boolean prompted = Preferences.getBoolean(buildPromptNoticeKey(message), false);
        if (!prompted) {
            Preferences.putBoolean2(buildPromptNoticeKey(message), true);
        }
        return prompted;
    }

    // 记录已点击悬浮球
    void markBallClicked() {
        Preferences.putBoolean2(buildClickedBallKey(), true);
    }

    /**
     * Returns true until markBallClicked stores the flag for this uid, because a missing key reads
     * as false.
     */
    boolean shouldShowBall() {
        return !Preferences.getBoolean(buildClickedBallKey(), false);
    }

    private String buildNewMsgKey() {
        return KEY_NEW_MSG + "_" + getProviderHub().getUserModel().uid;
    }

    private String buildFirstCreateBallKey() {
        return KEY_FIRST_CREATE_BALL + "_" + getProviderHub().getUserModel().uid;
    }

    private String buildClickedBallKey() {
        return KEY_CLICKED_BALL + "_" + getProviderHub().getUserModel().uid;
    }

    private String buildPromptNoticeKey(String message) {
        // The message text ends the key, so uid 42 and message hi give
        // key_has_prompt_notice_42_hi, and each distinct message is tracked on its own for each
        // user.
        return KEY_PROMPT_NOTICE + "_" + getProviderHub().getUserModel().uid + "_" + message;
    }

    private OperateSession getProviderHub() {
        return OperateSession.getInstance();
    }
}

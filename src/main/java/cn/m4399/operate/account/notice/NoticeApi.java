/*
 * Wraps the two notice requests. fetchNotice posts the device info and user state to the notice
 * endpoint and hands the outcome, typed as NoticeInfo, to the caller's callback.
 * reportNoticeClosed posts the same two values plus the notice id to the close endpoint on a new
 * thread and reads no response. NoticeInfo decides whether a response counts as a success and
 * fills its fields from the result object.
 */
package cn.m4399.operate.account.notice;

import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashMap;

import org.json.JSONObject;

class NoticeApi {

    private static final String NOTICE_URL = "https://m.openapi.example/openapiv2/complaint-notice.html";
    private static final String CLOSE_NOTICE_URL = "https://m.openapi.example/openapiv2/complaint-closeNotice.html";

    /**
     * The session values are read inside the thread, so they reflect the session when the thread
     * runs rather than when this method is called.
     */
    static void reportNoticeClosed(final int noticeId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("device", OperateSession.getInstance().getDeviceInfo());
                params.put("state", OperateSession.getInstance().getUserModel().state);
                params.put("nid", String.valueOf(noticeId));
                NetworkRequest.post()
                        .setUrl(CLOSE_NOTICE_URL)
                        .addBodyParams(params)
                        .execute();
            }
        }).start();
    }

    static class NoticeInfo implements ResponseParser {
        int id;
        String title;
        String content;

        @Override
        public boolean isSuccess(int statusCode, JSONObject json) {
            // Success needs both conditions: code must be 200, and result must be present and not
            // JSON null. A missing code reads as 0 and fails.
            return json.optInt("code") == 200
                    && !json.isNull("result");
        }

        @Override
        public void parse(JSONObject result) {
            // The opt getters never throw on missing keys: an absent id becomes 0, and an absent
            // title or content becomes an empty string.
            this.id = result.optInt("id");
            this.title = result.optString("title");
            this.content = result.optString("content");
        }
    }

    static void fetchNotice(ResultCallback<NoticeInfo> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("device", OperateSession.getInstance().getDeviceInfo());
        params.put("state", OperateSession.getInstance().getUserModel().state);
        // The request is built from NoticeInfo.class, and the callback receives an AlResult
        // carrying the parsed NoticeInfo.
        NetworkRequest.post()
                .setUrl(NOTICE_URL)
                .addBodyParams(params)
                .executeAsync(NoticeInfo.class, callback);
    }
}

/*
 * Sends one-off statistics events for a fixed project by firing an asynchronous GET to a stats
 * endpoint and ignoring the response. The string constants are the mark values that callers pass
 * to identify each event. Each request also carries the current time, SDK version, game key,
 * session key and platform.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpResponse2;
import cn.m4399.operate.support.network.NetworkRequest;

public class DujiaStats {

    public static final String CDKEY_YXH = "dujia-cdkey-yxh";
    public static final String CDKEY_JH = "dujia-cdkey-jh";

    //游戏活动
    public static final String ACTIVITY_YXH = "dujia-activity-yxh";
    public static final String ACTIVITY_WAP = "dujia-activity-wap";

    //更新模块
    public static final String UPDATE_YXH_ACTION = "dujia-update-yxh-action";
    public static final String UPDATE_YXH_LABEL = "dujia-update-yxh-label";
    public static final String UPDATE_YXH_WAP_URL_NULL = "dujia-update-yxh-wap_url_null";
    public static final String UPDATE_WAP = "dujia-update-wap";
    public static final String UPDATE_INSIDE_DOWNLOAD = "dujia-update-inside-download";
    public static final String UPDATE_INSIDE_INSTALL = "dujia-update-inside-install";
    public static final String UPDATE_GAME = "dujia-update-game";

    /**
     * Reads the game key from the OperateCenter config and the session key from OperateSession
     * while building the request, so both must be set up before any event is reported. The time
     * parameter holds the current epoch milliseconds.
     */
    public static void reportEvent(String mark) {
        NetworkRequest.get()
                .setUrl("https://stats.example/c.jpg")
                .addQueryParam("time", String.valueOf(System.currentTimeMillis()))
                .addQueryParam("sdk_version", OperateSession.getVersion())
                .addQueryParam("project", "dujia")
                .addQueryParam("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .addQueryParam("mark", mark)
                .addQueryParam("udid", OperateSession.getInstance().getSessionKey())
                .addQueryParam("platform", "android")
                .executeAsync(new ResultCallback<HttpResponse2>() {
                    // The result is discarded, so a failed report is neither surfaced nor retried.
                    @Override
                    public void onResult(AlResult<HttpResponse2> result) {
                    }
                });
    }

}

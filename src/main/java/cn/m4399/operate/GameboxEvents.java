/*
 * Holds event name constants and one fire-and-forget report call. reportAction asynchronously
 * posts the device info from OperateSession and the given action name to a statistics endpoint.
 * Its callback is empty, so the caller never learns whether the report arrived. Exceptions thrown
 * while building or starting the request are caught and printed, so reporting cannot break the
 * calling code.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

/**
 * Names of reported events.
 */
public class GameboxEvents {
    /**
     * The constants below are action strings for reportAction, paired as gamebox home or wap
     * targets for gifts and activities, then gamebox gift and activity pages.
     */
    public static final String APP_LAUNCH_EVENT = "APP_DID_FINISH_LAUNCHING";

    public static final String GAMEBOX_HOME_GIFT_EVENT = "SDK_GIFT_JUMP_TO_GAMEBOX_HOME";
    public static final String WAP_GIFT_EVENT = "SDK_GIFT_JUMP_TO_WAP_GIFT";

    public static final String GAMEBOX_HOME_ACTIVITY_EVENT = "SDK_ACTIVITY_JUMP_TO_GAMEBOX_HOME";
    public static final String WAP_ACTIVITY_EVENT = "SDK_ACTIVITY_JUMP_TO_WAP_ACTIVITY";

    public static final String GAMEBOX_GIFT_EVENT = "SDK_GIFT_JUMP_TO_GAMEBOX_GIFT";
    public static final String GAMEBOX_ACTIVITY_EVENT = "SDK_ACTIVITY_JUMP_TO_GAMEBOX_ACTIVITY";

    /**
     * Reports the action together with the device; the response is ignored.
     *
     * @param action The event.
     */
    public static void reportAction(String action) {
        final String url = "https://stats.vendor.example/playtime/collect_dujia.html";
        try {
            NetworkRequest.post().setUrl(url)
                    .addBodyParam("device", OperateSession.getInstance().getDeviceInfo())
                    .addBodyParam("action", action)
                    .executeAsync(ExchangeResponse.class,
                            new ResultCallback<ExchangeResponse>() {
                                @Override
                                public void onResult(AlResult<ExchangeResponse> result) {
                                }
                            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}

package cn.m4399.operate;

import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.Logger;

/**
 * Records in the SDK log that the post-login notice check ran, and for which user.
 */
public class Stats {
    public static void record() {
        // Only writes a debug line; nothing leaves the device.
        Logger.debugFormat("Notice check for user %s", OperateSession.getInstance().getUserModel().uid);
    }
}

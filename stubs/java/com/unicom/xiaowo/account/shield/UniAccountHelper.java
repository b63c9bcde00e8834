package com.unicom.xiaowo.account.shield;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the China Unicom one-key login SDK's entry, which cannot be had here. It answers as
 * a device without a China Unicom SIM: login calls back later, on the main thread, with
 * {"resultCode":80800,"resultMsg":...}.
 */
public final class UniAccountHelper {
    private static final UniAccountHelper INSTANCE = new UniAccountHelper();
    private static final String NO_SIM = "{\"resultCode\":80800,\"resultMsg\":\"未检测到中国联通 SIM 卡，无法一键登录\"}";

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static UniAccountHelper getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appKey, String appSecret) {
    }

    public void login(int timeoutMs, final ResultListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(NO_SIM);
            }
        });
    }
}

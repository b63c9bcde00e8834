package cn.com.chinatelecom.account.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.com.chinatelecom.account.sdk.inter.ResultListener;

/**
 * Stand-in for the China Telecom one-key login SDK's entry, which cannot be had here. It answers
 * as a device without a China Telecom SIM: pre-login and login each call back later, on the main
 * thread, with {"result":80800,"msg":...}; the auth page never opens.
 */
public final class CtLogin {
    private static final CtLogin INSTANCE = new CtLogin();
    private static final String NO_SIM = "{\"result\":80800,\"msg\":\"未检测到中国电信 SIM 卡，无法一键登录\"}";

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static CtLogin getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId, String appSecret) {
    }

    public void preLogin(ResultListener listener) {
        answerNoSim(listener);
    }

    public void openAuthPage(Context context, AuthPageConfig pageConfig,
            AuthViewConfig viewConfig, ResultListener listener) {
        answerNoSim(listener);
    }

    /** Closes the auth page; it never opens here. */
    public void closeAuthPage() {
    }

    private void answerNoSim(final ResultListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(NO_SIM);
            }
        });
    }
}

package com.cmic.gen.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cmic.gen.sdk.view.a.b;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the China Mobile one-key login SDK's entry, which cannot be had here. It answers as
 * a device without a China Mobile SIM: pre-login and login each call back later, on the main
 * thread, with {"resultCode":80800,"resultMsg":...}; the auth page never opens.
 */
public final class CmAuth {
    private static final CmAuth INSTANCE = new CmAuth();

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static CmAuth getInstance() {
        return INSTANCE;
    }

    public void preLogin(String appId, String appKey, ResultListener listener, int requestCode) {
        answerNoSim(listener, requestCode);
    }

    /** Opens the auth page styled by theme; it cannot open here. */
    public void login(Context context, String appId, String appKey, b theme,
            ResultListener listener, int requestCode) {
        answerNoSim(listener, requestCode);
    }

    /** Closes the auth page; it never opens here. */
    public void closeAuthPage() {
    }

    private void answerNoSim(final ResultListener listener, final int requestCode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("resultCode", 80800).put("resultMsg", "未检测到中国移动 SIM 卡，无法一键登录");
                } catch (JSONException e) {
                    // put never fails with these values
                }
                listener.onResult(requestCode, json);
            }
        });
    }
}

/*
 * Shared entry point the game talks to. The game sets its config first, then calls init, which
 * stores the listener and passes both on to OperateApi; logout and the personal-center call are
 * forwarded to OperateApi, and the game box is opened through a new launcher.
 */
package cn.m4399.operate;

import android.app.Activity;

/**
 * The game's entry to the SDK: it keeps the game's config and init listener and hands the calls on
 * to {@link OperateApi}.
 */
public class OperateCenter {

    public interface OnInitGlobalListener {
        void onInitFinished(boolean isLogin, User userInfo);

        void onUserAccountLogout(boolean fromUserCenter);

        void onSwitchUserAccountFinished(boolean fromUserCenter, User userInfo);
    }

    public interface OnLoginFinishedListener {
        void onLoginFinished(boolean success, int resultCode, User userInfo);
    }

    public interface OnRechargeFinishedListener {
        void onRechargeFinished(boolean success, int resultCode, String msg);
    }

    public interface OnQuitGameListener {
        void onQuitGame(boolean shouldQuit);
    }

    /**
     * Created eagerly when the class loads, so getInstance always returns this same object.
     */
    private static final OperateCenter instance = new OperateCenter();

    private OperateConfig config;
    private OnInitGlobalListener initListener;

    public static OperateCenter getInstance() {
        return instance;
    }

    public OperateConfig getConfig() {
        return config;
    }

    /**
     * Call before init, which passes whatever config is set at that moment, or null if none was
     * set.
     */
    public void setConfig(OperateConfig config) {
        this.config = config;
    }

    public OnInitGlobalListener getOnInitGlobalListener() {
        return initListener;
    }

    public void init(Activity activity, OnInitGlobalListener listener) {
        // Kept so getOnInitGlobalListener can return it later; a second init replaces it.
        initListener = listener;
        OperateApi.init(activity, config, listener);
    }

    public void logout() {
        OperateApi.logout();
    }

    public void showGameDetail(Activity activity) {
        OperateApi.openPersonalCenter(activity);
    }

    public void startGameBox(Activity activity) {
        new GameBoxLauncher().launch(activity);
    }
}

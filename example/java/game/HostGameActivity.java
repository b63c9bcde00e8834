/*
 * In onCreate, sets an OperateConfig on the OperateCenter singleton, then starts init with a
 * listener that prints each callback. The listener keeps the user it was handed in a volatile
 * field that the examples read from their run loop.
 */
package game;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.User;

/**
 * A game's main activity as a game embeds the SDK: it sets its config, starts init and prints each
 * callback of the SDK.
 */
public class HostGameActivity extends Activity {
    public static final String GAME_KEY = "demo-game-key";

    public volatile boolean initFinished;
    /**
     * Starts as an empty User and becomes a new empty one at logout; init and account switch store
     * whatever the SDK passes.
     */
    public volatile User user = new User();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OperateConfig config = new OperateConfig()
                .setGameKey(GAME_KEY)
                .setDebugEnabled(false)
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                .setPopWinPosition(OperateConfig.PopWinPosition.POS_LEFT);
        OperateCenter center = OperateCenter.getInstance();
        // The config is set before init, so init runs with this game key, orientation and ball
        // position.
        center.setConfig(config);
        center.init(this, new OperateCenter.OnInitGlobalListener() {
            @Override
            public void onInitFinished(boolean isLogin, User userInfo) {
                print("onInitFinished: isLogin=" + isLogin + ", user=" + userInfo);
                user = userInfo;
                initFinished = true;
            }

            @Override
            public void onUserAccountLogout(boolean fromUserCenter) {
                print("onUserAccountLogout: fromUserCenter=" + fromUserCenter);
                user = new User();
            }

            @Override
            public void onSwitchUserAccountFinished(boolean fromUserCenter, User userInfo) {
                print("onSwitchUserAccountFinished: fromUserCenter=" + fromUserCenter + ", user=" + userInfo);
                user = userInfo;
            }
        });
    }

    static void print(String line) {
        // The "[game]" prefix sets these lines apart from other console output.
        System.out.println("[game] " + line);
    }
}

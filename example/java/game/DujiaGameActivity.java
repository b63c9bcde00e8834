/*
 * Starts the SDK through OperateFacade in onCreate with the dujia game key and landscape
 * orientation, and keeps both init callbacks' results in volatile fields that FacadeExample reads
 * from its run loop.
 */
package game;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import cn.m4399.operate.ExclusiveAgent;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.OperateFacade;

/**
 * A game of the exclusive (dujia) channel: it starts the SDK through OperateFacade and prints its
 * callbacks.
 */
public class DujiaGameActivity extends Activity {
    static final String GAME_KEY = "dujia-game-key";

    public volatile boolean initFinished;
    /**
     * -1 means no activation state has arrived yet; onActivationState overwrites it together with
     * the message.
     */
    public volatile int activationCode = -1;
    public volatile String activationMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OperateConfig config = new OperateConfig()
                .setGameKey(GAME_KEY)
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Init starts inside onCreate, so building the activity with setup() is enough to begin
        // it.
        OperateFacade.getInstance().init(this, config, new ExclusiveAgent.OnInitGlobalListener() {
            @Override
            public void onInitFinished() {
                HostGameActivity.print("onInitFinished");
                initFinished = true;
            }

            @Override
            public void onActivationState(int code, String message) {
                HostGameActivity.print("onActivationState: " + code + ", " + message);
                activationCode = code;
                activationMessage = message;
            }
        });
    }
}

/*
 * Checks init of a host game against the local server: it finishes not logged in, with the served
 * game name and pay switch in the session config; a repeat init calls back once at once, and an
 * empty game key gets no callback.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.provider.OperateSession;
import game.ExampleGame;
import game.HostGameActivity;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    /** Records the init callbacks a game gets. */
    static class InitListener implements OperateCenter.OnInitGlobalListener {
        int finished;
        boolean isLogin;

        @Override
        public void onInitFinished(boolean isLogin, User userInfo) {
            finished++;
            this.isLogin = isLogin;
        }

        @Override
        public void onUserAccountLogout(boolean fromUserCenter) {
        }

        @Override
        public void onSwitchUserAccountFinished(boolean fromUserCenter, User userInfo) {
        }
    }

    @Test
    public void initFetchesTheServedConfigAndReportsNotLoggedIn() throws Exception {
        HostGameActivity game = ExampleGame.start();

        assertTrue(game.initFinished);
        assertEquals("", game.user.getUid());
        assertEquals("演示游戏", OperateSession.getInstance().getConfig().basic.gameName);
        assertTrue(OperateSession.getInstance().getConfig().pay.switched);

        // A second init with the same game key is answered at once, without a new config request.
        InitListener again = new InitListener();
        OperateCenter.getInstance().init(game, again);
        // Read right after init with no waiting, so the repeat answer must be synchronous.
        assertEquals(1, again.finished);
        assertFalse(again.isLogin);
    }

    @Test
    public void emptyGameKeyIsRefused() {
        InitListener listener = new InitListener();
        OperateCenter.getInstance().setConfig(new OperateConfig().setGameKey(""));
        OperateCenter.getInstance().init(Robolectric.buildActivity(HostGameActivity.class).get(), listener);

        // Waits 500 ms for a callback that must not come; the count of 0 then shows the empty key
        // was refused.
        ExampleGame.runUntil(() -> listener.finished > 0, 500);
        assertEquals(0, listener.finished);
    }
}

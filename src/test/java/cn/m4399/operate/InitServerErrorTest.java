/*
 * Checks init when the server is gone: a server is started only to take its address and stopped,
 * and the server property is pointed at that dead address. Init still finishes, reports no user
 * with an empty uid, and login init counts as done.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import game.ExampleGame;
import game.HostGameActivity;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class InitServerErrorTest {

    @Test
    public void unreachableServerEndsInitWithNotLoggedIn() throws Exception {
        GameServer server = GameServer.start();
        String url = server.baseUrl();
        server.stop();
        System.setProperty(GameServer.SERVER_PROPERTY, url);
        ExampleGame.server = server;

        HostGameActivity game = ExampleGame.start();

        assertTrue(game.initFinished);
        assertEquals("", game.user.getUid());
        assertTrue(LoginInitializer.isInitialized());
    }
}

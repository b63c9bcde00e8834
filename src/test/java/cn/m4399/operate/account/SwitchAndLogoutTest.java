/*
 * Logs player1 in, switches to player2 through loginAnother, then logs out. Along the way it
 * checks the current user, the order of the saved accounts and that the server drops the ended
 * session.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.OperateApi;
import game.AccountExample;
import game.ExampleGame;
import game.HostGameActivity;

@RunWith(RobolectricTestRunner.class)
public class SwitchAndLogoutTest {

    @Test
    public void anotherAccountTakesOverAndLogoutEndsTheSession() throws Exception {
        HostGameActivity game = ExampleGame.start();
        AccountExample.logIn(game, "player1", "pass1234");

        AccountExample.LoginListener another = new AccountExample.LoginListener();
        OperateApi.loginAnother(game, another);
        AccountExample.submit(AccountExample.openLoginPage(), "player2", "pass5678");
        assertTrue(ExampleGame.runUntil(() -> another.finished, 10000));
        assertTrue(another.success);
        assertEquals("1002", OperateApi.getCurrentUser().getUid());
        // The history lists the newest account first, and a trailing comma is stripped before
        // comparing.
        assertEquals("player2,player1", AccountHistory.loadAccounts().replaceAll(",$", ""));

        // The state is read before logout because it is the server's session key, which is needed
        // afterwards to check that the session was removed.
        String state = OperateApi.getCurrentUser().getState();
        OperateApi.logout();
        assertFalse(OperateApi.isLoggedIn());
        // The host game's own user object is reset to an empty uid on logout.
        assertEquals("", game.user.getUid());
        assertTrue(ExampleGame.runUntil(() -> !ExampleGame.server.state.sessions.containsKey(state), 5000));
    }
}

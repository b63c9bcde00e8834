/*
 * Drives a full password login through the example host game: a failed attempt on the login page,
 * then a successful one. It checks the listener's result codes, the current user, the session on
 * the server and the saved account history. The first attempt's listener fields are filled
 * asynchronously, so the test waits with ExampleGame.runUntil before reading them.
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
public class LoginTest {

    @Test
    public void aWrongPasswordLogsNobodyInAndTheRightOneLogsThePlayerIn() throws Exception {
        HostGameActivity game = ExampleGame.start();

        // The page shows the server's message; leaving it reports a cancelled login.
        AccountExample.LoginListener wrong = new AccountExample.LoginListener();
        OperateApi.login(game, wrong);
        assertEquals("用户名或密码错误", AccountExample.submit(AccountExample.openLoginPage(), "player1", "wrong"));
        // Leaving the page after the error ends this attempt, and the assertions below expect code
        // 18, no success and nobody logged in.
        AccountExample.loginPage.onBackPressed();
        assertTrue(ExampleGame.runUntil(() -> wrong.finished, 5000));
        assertFalse(wrong.success);
        assertEquals(18, wrong.code);
        assertFalse(OperateApi.isLoggedIn());

        AccountExample.LoginListener login = AccountExample.logIn(game, "player1", "pass1234");
        assertTrue(login.success);
        assertEquals(16, login.code);
        assertEquals("1001", OperateApi.getCurrentUser().getUid());
        // The user's state string is the key the server keeps the session under, so its presence
        // shows the login reached the server.
        assertTrue(ExampleGame.server.state.sessions.containsKey(OperateApi.getCurrentUser().getState()));
        // The account history is a comma-separated list, and the name just used must come first.
        assertEquals("player1", AccountHistory.loadAccounts().split(",")[0]);
    }
}

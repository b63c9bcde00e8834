/*
 * Opens the user centre, calls its native switchAccount action by name and logs in as player2. It
 * then checks the game's user, the new session and the removal of the old one. The game is started
 * with the user centre available through a helper shared with BindIdCardTest.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.OperateApi;
import cn.m4399.operate.TestSetup;
import game.AccountExample;
import game.ExampleGame;
import game.HostGameActivity;

@RunWith(RobolectricTestRunner.class)
public class UserCenterSwitchTest {

    @Test
    public void aSwitchFromTheUserCentreEndsTheOldSessionAndTellsTheGame() throws Exception {
        HostGameActivity game = BindIdCardTest.startWithUserCenter();
        AccountExample.logIn(game, "player1", "pass1234");
        // The old session key is kept so the test can later check that the server dropped it.
        String before = OperateApi.getCurrentUser().getState();
        // Without the game box the user centre offers to download it instead.
        TestSetup.install("com.m4399.gamecenter");

        OperateApi.openUserCenter(game);
        ExampleGame.runUntil(() -> AccountExample.pageDialog() != null, 10000);
        // Calls the page's bridge method by its name with no arguments, the same entry a tap
        // inside the page would reach.
        AccountExample.callPage(AccountExample.pageDialog(), "opeNativeApi", "switchAccount", new Class<?>[0]);
        AccountExample.submit(AccountExample.openLoginPage(), "player2", "pass5678");

        // The host game's user object changes asynchronously once the switch has finished.
        assertTrue(ExampleGame.runUntil(() -> "1002".equals(game.user.getUid()), 10000));
        String after = OperateApi.getCurrentUser().getState();
        assertTrue(ExampleGame.runUntil(() -> !ExampleGame.server.state.sessions.containsKey(before), 5000));
        assertTrue(ExampleGame.server.state.sessions.containsKey(after));
        assertTrue(OperateApi.isLoggedIn());
        // A different state shows that a fresh session was created rather than the old one reused.
        assertFalse(before.equals(after));
        assertEquals("player2", OperateApi.getCurrentUser().getName());
    }
}

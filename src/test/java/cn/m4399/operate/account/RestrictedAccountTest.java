/*
 * Clears every server session after a login, then calls bindPhone so the next server request finds
 * the session gone. The test checks the callback state, the logout that follows and the toast
 * text.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.m4399.operate.OperateApi;
import game.AccountExample;
import game.ExampleGame;
import game.HostGameActivity;

@RunWith(RobolectricTestRunner.class)
public class RestrictedAccountTest {

    @Test
    public void aSessionTheServerEndedLogsThePlayerOutWithItsMessage() throws Exception {
        HostGameActivity game = ExampleGame.start();
        AccountExample.logIn(game, "player1", "pass1234");
        ExampleGame.server.state.sessions.clear();

        // The wait below treats -1 as no answer yet, and the callback writes whatever state it
        // receives.
        BindPhoneTest.State answer = new BindPhoneTest.State();
        OperateApi.bindPhone(game, (state, data) -> answer.state = state);

        assertTrue(ExampleGame.runUntil(() -> answer.state != -1, 10000));
        assertEquals(606, answer.state);
        // The logout can come after the callback, so it is waited for here, and the next line
        // makes the check.
        ExampleGame.runUntil(() -> !OperateApi.isLoggedIn(), 5000);
        assertFalse(OperateApi.isLoggedIn());
        assertEquals("登录状态已失效，请重新登录", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Checks phone binding. bindPhone opens the binding page, the test posts a phone number to that
 * page's URL on the server, and then it calls the page's bindPhoneCallback.onResult with state 2
 * and the server's message. The page closes and the game's listener gets state 2 with the masked
 * number. bindPhoneState afterwards reports the same state.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.OperateApi;
import game.AccountExample;
import game.ExampleGame;
import game.HostGameActivity;

@RunWith(RobolectricTestRunner.class)
public class BindPhoneTest {

    /** What the game's listener heard. */
    static class State {
        /**
         * -1 means the listener has not run, and the waits poll for a change from it; volatile
         * lets writes from a callback thread be seen by the polling loop.
         */
        volatile int state = -1;
        volatile String data;
    }

    @Test
    public void thePlayerBindsAPhoneAndTheGameHearsItsState() throws Exception {
        HostGameActivity game = ExampleGame.start();
        AccountExample.logIn(game, "player1", "pass1234");

        State bound = new State();
        OperateApi.bindPhone(game, (state, data) -> {
            bound.state = state;
            bound.data = data;
        });
        assertTrue(ExampleGame.runUntil(() -> AccountExample.pageDialog() != null, 10000));
        Dialog page = AccountExample.pageDialog();

        JSONObject answer = AccountExample.post(AccountExample.pageUrl(page), "state=" + OperateApi.getCurrentUser().getState() + "&phone=13812345678");
        assertEquals(200, answer.getInt("code"));
        // Hands the server's message back as the page would, with 2 as the state the listener is
        // expected to report.
        AccountExample.callPage(page, "bindPhoneCallback", "onResult", new Class<?>[]{int.class, String.class}, 2, answer.getString("message"));

        assertFalse(page.isShowing());
        assertTrue(ExampleGame.runUntil(() -> bound.state != -1, 10000));
        assertEquals(2, bound.state);
        // The data is the server's message, a masked form of the number posted above.
        assertEquals("138****5678", bound.data);

        State asked = new State();
        OperateApi.bindPhoneState((state, data) -> asked.state = state);
        assertTrue(ExampleGame.runUntil(() -> asked.state != -1, 10000));
        assertEquals(2, asked.state);
    }
}

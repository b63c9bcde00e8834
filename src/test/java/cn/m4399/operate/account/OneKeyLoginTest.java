/*
 * Sets the emulated SIM operator so the one-key login code sees a telecom carrier, then shows that
 * the login still completes through the ordinary login page when no carrier login is picked. The
 * operator is set before the game starts, and MNC.current() is checked right after start to
 * confirm it was read.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.m4399.operate.OperateApi;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.main.OneKeyLogin;
import game.AccountExample;
import game.ExampleGame;
import game.HostGameActivity;

@RunWith(RobolectricTestRunner.class)
public class OneKeyLoginTest {

    @Test
    public void withoutTheCarrierConfigTheLoginFallsBackToTheLoginPage() throws Exception {
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // This operator code is the one the next assertion expects MNC to map to Telecom.
        shadowOf(phone).setSimOperator("46011");
        HostGameActivity game = ExampleGame.start();
        assertEquals(MNC.Telecom, MNC.current());

        // One-key login is switched on, but its config has no host and no key here: no carrier
        // login is picked, and the login page opens instead.
        AccountExample.LoginListener login = new AccountExample.LoginListener();
        OperateApi.login(game, login);
        AccountExample.submit(AccountExample.openLoginPage(), "player1", "pass1234");
        // No carrier login implementation is held after the page submit, so the result checked
        // below comes from the password page.
        assertNull(OneKeyLogin.getInstance().getLoginImpl());

        // The listener finishes asynchronously after the submit, and up to 10 seconds are allowed.
        assertTrue(ExampleGame.runUntil(() -> login.finished, 10000));
        assertTrue(login.success);
        assertEquals("1001", OperateApi.getCurrentUser().getUid());
    }
}

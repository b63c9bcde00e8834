/*
 * Logs in player2, who has no ID on record, and walks through the real-name flow. Closing the
 * first auth dialog opens a dialog that explains the need and reopens the form. Submitting a name
 * and an adult ID stores the ID on the server. Heartbeats then add play time, and after logout the
 * server's play time stops growing.
 */
package cn.m4399.operate.guard.anti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.OperateApi;
import game.AccountExample;
import game.AntiExample;
import game.ExampleGame;
import game.HostGameActivity;
import standin.State;

@RunWith(RobolectricTestRunner.class)
public class RealNameTest {

    @Test
    public void anAccountWithoutARealNameVerifiesThenPlaysUntilLogout() throws Exception {
        HostGameActivity game = ExampleGame.start();
        State state = ExampleGame.server.state;
        AccountExample.logIn(game, "player2", "pass5678");
        assertTrue(OperateApi.isLoggedIn());

        // Closing the real-name dialog tells why it is needed; 去实名认证 opens it again.
        Dialog first = AntiExample.waitForDialog("m4399_ope_id_edt_name");
        // The first dialog is found by its name field and must be the guest auth form.
        assertTrue(first instanceof GuestAuthDialog);
        AntiExample.view(first, "m4399_ope_id_iv_close").performClick();
        AgaDialog required = (AgaDialog) AntiExample.waitForDialog("m4399_ope_id_mhs");
        // The explaining dialog opens as the form closes, and the test waits for both.
        assertTrue(AntiExample.playUntil(() -> !first.isShowing()));
        assertEquals("去实名认证", ((TextView) AntiExample.view(required, "m4399_id_tv_positive")).getText().toString());
        AntiExample.view(required, "m4399_id_tv_positive").performClick();
        // The positive button opens a new auth dialog, found again by its name field.
        assertTrue(ExampleGame.runUntil(() -> AntiExample.dialogWith("m4399_ope_id_edt_name") != null, 10000));
        Dialog auth = AntiExample.dialogWith("m4399_ope_id_edt_name");
        ((TextView) AntiExample.view(auth, "m4399_ope_id_edt_name")).setText("张三");
        ((TextView) AntiExample.view(auth, "m4399_ope_id_edt_identify")).setText(AntiExample.ADULT_ID);
        AntiExample.view(auth, "m4399_ope_id_tv_commit").performClick();
        assertTrue(AntiExample.playUntil(() -> !auth.isShowing()));
        // Once the form closes, the server holds the submitted ID under uid 1002.
        assertEquals(AntiExample.ADULT_ID, state.idNumbers.get("1002"));
        // A successful submit also closes the explaining dialog.
        assertTrue(AntiExample.playUntil(() -> !required.isShowing()));

        int played = AntiExample.playSeconds(state, "1002");
        AntiExample.advance(state.heartbeatInterval);
        // Advancing one heartbeat interval must raise the server's play seconds above the
        // baseline.
        assertTrue(ExampleGame.runUntil(() -> AntiExample.playSeconds(state, "1002") > played, 10000));

        OperateApi.logout();
        int atLogout = AntiExample.playSeconds(state, "1002");
        // Two intervals after logout give any remaining heartbeat a chance to fire, and play time
        // must stay at its value at logout.
        AntiExample.advance(2L * state.heartbeatInterval);
        // A condition that never holds makes runUntil simply run the game for 500 ms.
        ExampleGame.runUntil(() -> false, 500);
        assertEquals(atLogout, AntiExample.playSeconds(state, "1002"));
    }
}

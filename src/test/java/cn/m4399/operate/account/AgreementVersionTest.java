/*
 * Checks auto login when the server's agreement version is newer than the one stored with the
 * saved user. storeLoggedInUser records the old version, the server is raised to 3, and starting
 * the activity shows the agreement notice. Declining it lets init finish with nobody logged in,
 * stores 3 under ProtocolChecker.AUTH_PROTOCOL_KEY and ends the saved session on the server.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.m4399.operate.OperateApi;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.support.ResourceUtils;
import game.ExampleGame;
import game.HostGameActivity;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class AgreementVersionTest {

    @Test
    public void aNewerAgreementIsAskedAtAutoLoginAndDecliningLogsNobodyIn() throws Exception {
        ExampleGame.server = GameServer.start();
        AutoLoginTest.storeLoggedInUser("player1", "pass1234");
        // The session created by storeLoggedInUser, read before anything else changes; the last
        // check waits for it to be gone.
        String session = ExampleGame.server.state.sessions.keySet().iterator().next();
        // Raised after the user is stored, so the stored version and the server's differ.
        ExampleGame.server.state.agreementVersion = "3";

        // Started with Robolectric directly; init is awaited separately, only after the notice has
        // been declined.
        HostGameActivity game = Robolectric.buildActivity(HostGameActivity.class).setup().get();
        assertTrue(ExampleGame.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 30000));
        Dialog notice = ShadowDialog.getLatestDialog();
        notice.findViewById(ResourceUtils.getIdByName("m4399_id_tv_negative")).performClick();

        assertTrue(ExampleGame.runUntil(() -> game.initFinished, 5000));
        assertFalse(OperateApi.isLoggedIn());
        assertFalse(notice.isShowing());
        // Declined, the version is still recorded, so the same notice is not asked again.
        assertEquals("3", Preferences.getString(ProtocolChecker.AUTH_PROTOCOL_KEY, ""));
        assertTrue(ExampleGame.runUntil(() -> !ExampleGame.server.state.sessions.containsKey(session), 5000));
    }
}

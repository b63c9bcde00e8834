/*
 * Starts the test server with the update switch on for the demo game and its latest release marked
 * compulsory, then launches the host activity so that init runs the upgrade check. The upgrade
 * dialog must appear without a negative button. Back must leave it showing and raise the
 * forced-upgrade hint toast, and init must not finish.
 */
package cn.m4399.operate.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.m4399.operate.support.ResourceUtils;
import game.ExampleGame;
import game.HostGameActivity;
import standin.Game;
import standin.GameServer;
import standin.UpgradeEndpoints;

@RunWith(RobolectricTestRunner.class)
public class ForcedUpgradeTest {

    @Test
    public void forcedUpgradeAtInitBlocksTheGame() throws Exception {
        // The server is configured before the activity is built, because setup starts init, which
        // runs the check against it.
        ExampleGame.server = GameServer.start();
        ExampleGame.server.state.games.get(Game.DEMO_KEY).switchedOn.add("update");
        UpgradeEndpoints.latest(ExampleGame.server, Game.DEMO_KEY).compel = true;
        HostGameActivity game = Robolectric.buildActivity(HostGameActivity.class).setup().get();
        ExampleGame.runUntil(() -> ShadowDialog.getLatestDialog() != null, 10000);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UpgradeDialog);
        // A compulsory upgrade must offer no way to skip, so the negative button view is absent.
        assertNull(dialog.findViewById(ResourceUtils.getIdByName("m4399_id_tv_negative")));
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertEquals(ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_upd_force_hint")),
                ShadowToast.getTextOfLatestToast());
        // runUntil returning false means initFinished stayed false for the whole 1000 wait.
        assertFalse(ExampleGame.runUntil(() -> game.initFinished, 1000));
    }
}

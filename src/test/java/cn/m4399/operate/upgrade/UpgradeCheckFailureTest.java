/*
 * With the update switch on and the upgrade endpoint answering error 500, starting the game must
 * still finish init and show no dialog.
 */
package cn.m4399.operate.upgrade;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import game.ExampleGame;
import game.HostGameActivity;
import standin.Game;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class UpgradeCheckFailureTest {

    @Test
    public void failedCheckAtInitLetsInitGoOn() throws Exception {
        ExampleGame.server = GameServer.start();
        ExampleGame.server.state.games.get(Game.DEMO_KEY).switchedOn.add("update");
        // The upgrade service fails.
        ExampleGame.server.register("/openapiv2/upgrade.html", request -> GameServer.error(500, "服务繁忙"));

        // The failing route is registered before start, so init's upgrade check receives the
        // error.
        HostGameActivity game = ExampleGame.start();

        assertTrue(game.initFinished);
        // A failed check opens no upgrade dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
    }
}

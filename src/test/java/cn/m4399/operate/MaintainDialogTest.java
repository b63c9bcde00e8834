/*
 * Checks that a game flagged as maintaining on the server shows a MaintainDialog, titled with the
 * game's name, before init finishes, and that closing it lets init finish.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.m4399.operate.support.ResourceUtils;
import game.ExampleGame;
import game.HostGameActivity;
import standin.Game;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class MaintainDialogTest {

    @Test
    public void aGameUnderMaintenanceShowsTheNoticeBeforeInitFinishes() throws Exception {
        ExampleGame.server = GameServer.start();
        // The flag is set on the server's game record before the activity is set up, since that
        // setup starts the init the wait below depends on.
        ExampleGame.server.state.games.get(Game.DEMO_KEY).maintaining = true;
        HostGameActivity game = Robolectric.buildActivity(HostGameActivity.class).setup().get();

        ExampleGame.runUntil(() -> ShadowDialog.getLatestDialog() instanceof MaintainDialog, 10000);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice instanceof MaintainDialog);
        assertEquals("演示游戏维护公告",
                ((TextView) notice.findViewById(ResourceUtils.getIdByName("m4399_id_tv_dialog_title"))).getText().toString());
        assertFalse(game.initFinished);

        // Closing the notice is what lets init go on; the wait allows it up to 10000 ms.
        notice.findViewById(ResourceUtils.getIdByName("m4399_ope_id_iv_close")).performClick();
        assertTrue(ExampleGame.runUntil(() -> game.initFinished, 10000));
    }
}

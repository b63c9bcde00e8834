/*
 * Checks that a notice dialog appears after a login, and that ticking its do-not-show box and then
 * closing it is recorded on the server for that uid. The server is set and seeded before the game
 * starts, so player 1001 already has an ID number on record.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.m4399.operate.account.notice.NoticeDialog;
import cn.m4399.operate.support.ResourceUtils;
import game.AccountExample;
import game.ExampleGame;
import game.HostGameActivity;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

    @Test
    public void theNoticeShowsAfterLoginAndCanBeClosedForGood() throws Exception {
        ExampleGame.server = GameServer.start();
        // A player with a verified real name passes the anti-addiction check at once.
        ExampleGame.server.state.idNumbers.put("1001", "11010519491231002X");
        HostGameActivity game = ExampleGame.start();
        AccountExample.logIn(game, "player1", "pass1234");

        // The notice follows the other login steps, so up to 10 seconds are allowed, and the
        // latest dialog must be a NoticeDialog that is showing.
        assertTrue(ExampleGame.runUntil(() -> ShadowDialog.getLatestDialog() instanceof NoticeDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        Dialog notice = ShadowDialog.getLatestDialog();
        ((CheckBox) notice.findViewById(ResourceUtils.getIdByName("m4399_ope_id_cb_select_not_tip"))).setChecked(true);
        notice.findViewById(ResourceUtils.getIdByName("m4399_ope_id_base_dialog_iv_close")).performClick();

        // The dialog closes at once on the click, but the server record arrives later, so the next
        // check waits for it.
        assertFalse(notice.isShowing());
        assertTrue(ExampleGame.runUntil(() -> ExampleGame.server.state.closedNotices.contains("1001"), 5000));
    }
}

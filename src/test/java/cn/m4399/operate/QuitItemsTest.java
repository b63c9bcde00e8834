/*
 * Checks the quit dialog when the demo game's config has no game box pages. The server's boxPages
 * list is cleared before the game starts, so the list holds a single game box download row.
 * Clicking it, with no game box installed, opens a separate prompt with the same download message.
 * The prompt is found by waiting until the latest dialog is no longer the quit dialog.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Dialog;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.m4399.operate.support.ResourceUtils;
import game.ExampleGame;
import game.HostGameActivity;
import standin.Game;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class QuitItemsTest {

    @Test
    public void withoutGameBoxPagesTheQuitDialogOffersTheGameBoxDownload() throws Exception {
        ExampleGame.server = GameServer.start();
        // Cleared before ExampleGame.start, so the game starts against a config without pages.
        ExampleGame.server.state.games.get(Game.DEMO_KEY).boxPages.clear();
        HostGameActivity game = ExampleGame.start();

        OperateApi.quitGame(game, shouldQuit -> { });
        Dialog quit = ShadowDialog.getLatestDialog();
        LinearLayout items = quit.findViewById(ResourceUtils.getIdByName("m4399_ope_id_ll_quit"));
        assertEquals(1, items.getChildCount());
        assertEquals("游戏盒", QuitGameTest.text(quit, 0, "m4399_ope_id_tv_quit_ic"));
        assertEquals("下载游戏盒，发现更多好玩的", QuitGameTest.text(quit, 0, "m4399_ope_id_tv_quit_content"));

        // No game box here: its launch falls back to the download prompt.
        items.getChildAt(0).performClick();
        ExampleGame.runUntil(() -> ShadowDialog.getLatestDialog() != quit, 1000);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertNotSame(quit, prompt);
        assertEquals("下载游戏盒，发现更多好玩的", GameBoxOpenersTest.message(prompt));
    }
}

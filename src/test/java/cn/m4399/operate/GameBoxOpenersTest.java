/*
 * Checks that the game box openers fall back without the game box: the forum opens a full-screen
 * page, while coupons and the game list show a download prompt with their own message. Once
 * TestSetup registers the game box actions, the same calls start activities instead, and the test
 * reads the action and extras of each intent. The forum URL comes from the session's config, and
 * the test compares it with the router intent's URL extra.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.ResourceUtils;
import game.ExampleGame;
import game.HostGameActivity;

@RunWith(RobolectricTestRunner.class)
public class GameBoxOpenersTest {

    static String message(Dialog dialog) {
        // Reads the prompt's text view by its resource name, so it only fits dialogs built from
        // that layout.
        return ((TextView) dialog.findViewById(ResourceUtils.getIdByName("m4399_component_tv_message"))).getText().toString();
    }

    @Test
    public void openersShowTheFallbackPageOrDownloadPromptWithoutGameBoxAndHandOverWithIt() throws Exception {
        HostGameActivity game = ExampleGame.start();
        // Read before the game box is installed; it later must equal the URL handed to the game
        // box's web view.
        String forumUrl = OperateSession.getInstance().getConfig().gamebox.circleWap;

        // The game forum falls back to its page, titled as the forum.
        OperateApi.openGameForum(game);
        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page instanceof HtmlFullScreenDialog);
        assertEquals("论坛", ((TextView) page.findViewById(ResourceUtils.getIdByName("m4399_nav_title"))).getText().toString());

        // The coupons and the game list have no page: the download prompt with their message.
        OperateApi.openCoupons(game);
        assertEquals("安装游戏盒即可查看优惠券", message(ShadowDialog.getLatestDialog()));
        OperateApi.openGame(game);
        assertEquals("下载游戏盒，发现更多好玩的", message(ShadowDialog.getLatestDialog()));

        // Both the forum action and the router action resolve from here on, so the openers hand
        // over instead of falling back.
        TestSetup.installGameBox("com.m4399.gamecenter.action.FORUMS_DETAILS", GameBoxLauncher.ACTION_ROUTER);
        OperateApi.openGameForum(game);
        // Each getNextStartedActivity call takes one intent off the queue, so the next call sees
        // the intent of the following opener.
        Intent forum = shadowOf(game).getNextStartedActivity();
        assertEquals("com.m4399.gamecenter.action.FORUMS_DETAILS", forum.getAction());
        // The forum id comes from the same config as the fallback URL; 0 is the default when the
        // extra is missing.
        assertEquals(OperateSession.getInstance().getConfig().gamebox.forumsId, forum.getIntExtra("forums_id", 0));

        OperateApi.openForumById(game, 7);
        Intent tool = shadowOf(game).getNextStartedActivity();
        // Opening a forum by id goes through the router to the tool web view, with the id and the
        // forum URL as extras.
        assertEquals("game/tool/webview", tool.getStringExtra("routerUrl"));
        assertEquals(7, tool.getIntExtra("intent.extra.game.tool.id", 0));
        assertEquals(forumUrl, tool.getStringExtra("intent.extra.webview.url"));
        // No title extra is sent.
        assertFalse(tool.hasExtra("intent.extra.webview.title"));
    }
}

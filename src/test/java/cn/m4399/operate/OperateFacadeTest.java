/*
 * Checks the OperateFacade modules after a DujiaGameActivity start that needs no activation: init
 * reports success with its message, and the config makes every module check true. The two
 * ForResult launches answer synchronously with a page URL for known ids and FAILED with empty data
 * for an unknown one. Launching modules opens an HtmlFullScreenDialog, and the third module and
 * the game detail open game-box download prompts.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import game.DujiaGameActivity;
import game.ExampleGame;
import game.FacadeExample;

@RunWith(RobolectricTestRunner.class)
public class OperateFacadeTest {
    /**
     * Set lazily by game(), which starts the game only while this field is null.
     */
    private static DujiaGameActivity game;

    private static DujiaGameActivity game() throws Exception {
        if (game == null) {
            // The modules answer nothing before init finished.
            assertFalse(OperateFacade.getInstance().isModuleVisible());
            game = FacadeExample.startDujia(false);
        }
        return game;
    }

    @Test
    public void initReportsInitAndTheActivationState() throws Exception {
        DujiaGameActivity game = game();

        assertTrue(game.initFinished);
        assertEquals(AlResult.SUCCESS, game.activationCode);
        assertEquals("本游戏无需激活", game.activationMessage);
    }

    @Test
    public void modulesAnswerFromTheConfig() throws Exception {
        DujiaGameActivity game = game();
        OperateFacade facade = OperateFacade.getInstance();
        final List<String> answers = new ArrayList<>();
        OpeResultListener listener = new OpeResultListener() {
            @Override
            public void onResult(int state, String data) {
                // Each answer is recorded as the state, a space and the data, so empty data leaves
                // a trailing space, as the FAILED case shows.
                answers.add(state + " " + data);
            }
        };

        assertTrue(facade.isModuleActive() && facade.isModuleVisible());
        assertTrue(facade.isSecondModuleActive() && facade.isSecondModuleVisible());
        assertTrue(facade.isThirdModuleActive());
        facade.launchModuleForResult("1", "5001", listener);
        // Id 9999 gets FAILED with empty data, as the second assert shows.
        facade.launchModuleForResult("1", "9999", listener);
        facade.launchSecondModuleForResult("1", "6001", listener);
        // Page URLs are the server's base URL followed by the module page and the id.
        String base = ExampleGame.server.baseUrl();
        assertEquals(AlResult.SUCCESS + " " + base + "/dujia/activity.html?id=5001", answers.get(0));
        assertEquals(AlResult.FAILED + " ", answers.get(1));
        assertEquals(AlResult.SUCCESS + " " + base + "/dujia/gift.html?id=6001", answers.get(2));

        // A web-page activity opens its page; without the game box, a game box activity opens its web page too.
        facade.launchModule(game, "5002");
        // The dialog can appear after the call returns, so the test waits up to 1000 ms; each
        // dialog is dismissed before the next launch.
        ExampleGame.runUntil(() -> ShadowDialog.getLatestDialog() instanceof HtmlFullScreenDialog, 1000);
        assertTrue(ShadowDialog.getLatestDialog() instanceof HtmlFullScreenDialog);
        ShadowDialog.getLatestDialog().dismiss();
        facade.launchSecondModule(game, "6001");
        // After the dismiss above, the latest dialog is no longer showing, so this wait ends only
        // when a new one opens.
        ExampleGame.runUntil(() -> ShadowDialog.getLatestDialog().isShowing(), 1000);
        assertTrue(ShadowDialog.getLatestDialog() instanceof HtmlFullScreenDialog);
        ShadowDialog.getLatestDialog().dismiss();

        // The forum and the game detail need the game box: its download prompt opens.
        facade.showThirdModule(game);
        ExampleGame.runUntil(() -> ShadowDialog.getLatestDialog().isShowing(), 1000);
        assertEquals("安装游戏盒，进入「独家游戏」论坛和玩家一起交流", message(ShadowDialog.getLatestDialog()));
        facade.showGameDetail2(game);
        ExampleGame.runUntil(() -> ShadowDialog.getLatestDialog().isShowing(), 1000);
        assertEquals("该功能需要安装游戏盒，是否立即下载？", message(ShadowDialog.getLatestDialog()));
    }

    /**
     * Reads the message text of a component dialog, used for the two download prompts.
     */
    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(ResourceUtils.getIdByName("m4399_component_tv_message"))).getText().toString();
    }
}

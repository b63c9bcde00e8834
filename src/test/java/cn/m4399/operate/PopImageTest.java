/*
 * Checks that the image popups set on the GameServer for the demo game show after login, one at a
 * time. The server gets an ID number for uid 1001 and two popups with ids 1 and 2, then the game
 * starts and logs player1 in. The test dismisses the notice and finds PopImageDialog with a loaded
 * picture and popup 1 at the head of PopImageManager.popups. Each close click drops the head: the
 * first brings popup 2 forward, and the second empties the queue and closes the dialog.
 */
package cn.m4399.operate;

import static cn.m4399.operate.FloatingBallTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import cn.m4399.operate.account.notice.NoticeDialog;
import cn.m4399.operate.support.ResourceUtils;
import game.AccountExample;
import game.ExampleGame;
import game.HostGameActivity;
import standin.BallEndpoints;
import standin.Game;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class PopImageTest {

    @Test
    public void theGamesImagePopupsShowOneByOneAfterTheLoginPopups() throws Exception {
        // A fresh server for this test, whose state is filled in below before the game starts and
        // logs in.
        ExampleGame.server = GameServer.start();
        // A player with a verified real name passes the anti-addiction check at once.
        ExampleGame.server.state.idNumbers.put("1001", "11010519491231002X");
        // Popups are keyed by the demo game's key, and their ids are 1 and 2 in the order listed,
        // which the queue checks below depend on.
        ExampleGame.server.state.popups.put(Game.DEMO_KEY, Arrays.asList(
                new BallEndpoints.Popup(1, "春节活动", 501), new BallEndpoints.Popup(2, "周年庆", 502)));
        HostGameActivity game = ExampleGame.start();
        AccountExample.logIn(game, "player1", "pass1234");

        // The notice comes first; the coupon popups the stand-in has none of pass on to the images.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof NoticeDialog, 10000));
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof PopImageDialog, 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView picture = dialog.findViewById(ResourceUtils.getIdByName("m4399_ope_special_shaped_iv_pic"));
        assertEquals(View.VISIBLE, picture.getVisibility());
        assertNotNull(picture.getDrawable());
        assertEquals("1", PopImageManager.popups.get(0).id);

        View close = dialog.findViewById(ResourceUtils.getIdByName("m4399_ope_special_shaped_iv_close"));
        close.performClick();
        // One close click removed popup 1 from the front of the queue, and the same dialog object
        // is still the one checked afterwards.
        assertEquals("2", PopImageManager.popups.get(0).id);
        close.performClick();
        // Dismissal can land later, so this waits up to a second; the assertFalse below, not the
        // wait's result, is what is checked.
        waitFor(() -> !dialog.isShowing(), 1000);
        assertFalse(dialog.isShowing());
        assertTrue(PopImageManager.popups.isEmpty());
    }
}

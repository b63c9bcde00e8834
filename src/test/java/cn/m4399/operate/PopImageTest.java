package cn.m4399.operate;

import static cn.m4399.operate.FloatingBallTest.logIn;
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

import cn.m4399.operate.support.ResourceUtils;
import game.ExampleGame;
import game.HostGameActivity;
import standin.BallEndpoints;
import standin.Game;

@RunWith(RobolectricTestRunner.class)
public class PopImageTest {

    @Test
    public void theGamesImagePopupsShowOneByOneAfterLogin() throws Exception {
        HostGameActivity game = FloatingBallTest.start();
        ExampleGame.server.state.popups.put(Game.DEMO_KEY, Arrays.asList(
                new BallEndpoints.Popup(1, "春节活动", 501), new BallEndpoints.Popup(2, "周年庆", 502)));
        logIn("5001");

        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof PopImageDialog, 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView picture = dialog.findViewById(ResourceUtils.getIdByName("m4399_ope_special_shaped_iv_pic"));
        assertEquals(View.VISIBLE, picture.getVisibility());
        assertNotNull(picture.getDrawable());
        assertEquals("1", PopImageManager.popups.get(0).id);

        View close = dialog.findViewById(ResourceUtils.getIdByName("m4399_ope_special_shaped_iv_close"));
        close.performClick();
        assertEquals("2", PopImageManager.popups.get(0).id);
        close.performClick();
        waitFor(() -> !dialog.isShowing(), 1000);
        assertFalse(dialog.isShowing());
        assertTrue(PopImageManager.popups.isEmpty());
    }
}

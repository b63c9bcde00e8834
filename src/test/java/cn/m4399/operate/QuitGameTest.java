/*
 * Checks the quit dialog that OperateApi.quitGame opens with the default demo config: three rows,
 * two game box page labels and a gift row. It also checks how the player's choice reaches the
 * callback. The positive button reports false (keep playing) and closes the dialog, and the
 * negative button reports true. text() reads a row's label and is reused by QuitItemsTest.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.m4399.operate.support.ResourceUtils;
import game.ExampleGame;
import game.HostGameActivity;

@RunWith(RobolectricTestRunner.class)
public class QuitGameTest {

    /**
     * Finds the TextView with the named id inside the child-th row of the quit list; a missing row
     * or view ends in an exception rather than null.
     */
    static String text(Dialog dialog, int child, String id) {
        LinearLayout items = dialog.findViewById(ResourceUtils.getIdByName("m4399_ope_id_ll_quit"));
        return ((TextView) items.getChildAt(child).findViewById(ResourceUtils.getIdByName(id))).getText().toString();
    }

    @Test
    public void quitListsTheGameBoxPagesOfTheConfigAndReportsTheChoice() throws Exception {
        HostGameActivity game = ExampleGame.start();
        // A one-element array lets the lambda store the answer; null means the callback has not
        // run, which the Boolean.FALSE check tells apart from a real false.
        final Boolean[] quit = new Boolean[1];

        OperateApi.quitGame(game, shouldQuit -> quit[0] = shouldQuit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout items = dialog.findViewById(ResourceUtils.getIdByName("m4399_ope_id_ll_quit"));
        assertEquals(3, items.getChildCount());
        assertEquals("论坛", text(dialog, 0, "m4399_ope_id_tv_quit_ic"));
        assertEquals("攻略", text(dialog, 1, "m4399_ope_id_tv_quit_ic"));
        assertEquals("领取游戏专属礼包", text(dialog, 2, "m4399_ope_id_tv_quit_content"));

        dialog.findViewById(ResourceUtils.getIdByName("m4399_id_tv_positive")).performClick();
        assertEquals(Boolean.FALSE, quit[0]);
        assertFalse(dialog.isShowing());

        OperateApi.quitGame(game, shouldQuit -> quit[0] = shouldQuit);
        ShadowDialog.getLatestDialog().findViewById(ResourceUtils.getIdByName("m4399_id_tv_negative")).performClick();
        assertEquals(Boolean.TRUE, quit[0]);
    }
}

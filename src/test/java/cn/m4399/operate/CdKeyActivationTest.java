/*
 * Checks the activation-key popup raised by a DujiaGameActivity start: a key the server refuses
 * shows the server's message in the popup's error text, and the game stays locked. Afterwards
 * neither the back key, a repeat activate call nor a repeat init gets past the popup, and the game
 * never hears that init finished or any activation state.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import game.DujiaGameActivity;
import game.ExampleGame;
import game.FacadeExample;

@RunWith(RobolectricTestRunner.class)
public class CdKeyActivationTest {

    @Test
    public void aKeyIsRefusedWithTheServersMessageAndTheGameStaysLocked() throws Exception {
        DujiaGameActivity game = FacadeExample.startDujia(true);
        // The latest dialog right after the start is taken as the key popup; the asserts below
        // confirm it shows while init has not finished.
        final Dialog popup = ShadowDialog.getLatestDialog();
        assertFalse(game.initFinished);
        assertTrue(popup.isShowing());

        ((EditText) popup.findViewById(ResourceUtils.getIdByName("m4399_ope_id_edt_cdkey"))).setText("ABCD-1234");
        popup.findViewById(ResourceUtils.getIdByName("m4399_id_tv_positive")).performClick();
        final TextView error = popup.findViewById(ResourceUtils.getIdByName("m4399_ope_id_tv_cdkey_error"));
        // The check is answered asynchronously, so the test polls up to 10000 ms for the error
        // text to fill; the expected message embeds the typed key.
        ExampleGame.runUntil(() -> error.length() > 0, 10000);
        assertEquals("激活码ABCD-1234无效，请核对后重试", error.getText().toString());

        // Neither the back key, a second activation nor a second init passes the popup.
        popup.onBackPressed();
        final List<AlResult<Void>> results = new ArrayList<>();
        OperateFacade.getInstance().activate(game, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                results.add(result);
            }
        });
        // results is read right after the call, so the refusal arrives synchronously, and
        // assertSame requires the shared AlResult.BAD instance itself.
        assertSame(AlResult.BAD, results.get(0));
        OperateFacade.getInstance().init(game, OperateCenter.getInstance().getConfig(), null);
        // Waits a second for a finish that must not come; the return value is ignored and the
        // asserts below decide.
        ExampleGame.runUntil(() -> game.initFinished, 1000);
        assertTrue(popup.isShowing());
        assertSame(popup, ShadowDialog.getLatestDialog());
        assertFalse(game.initFinished);
        // activationCode is still -1, so no activation state reached the game.
        assertEquals(-1, game.activationCode);
    }
}

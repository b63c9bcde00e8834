/*
 * Logs in two accounts the server refuses, each answered by an alert dialog. The first alert's
 * button closes it and leaves nobody logged in. The second alert's button finishes the game
 * activity and kills the process. Dialogs are located by their positive button view and read
 * through AntiExample.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Process;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import cn.m4399.operate.OperateApi;
import game.AccountExample;
import game.AntiExample;
import game.ExampleGame;
import game.HostGameActivity;

@RunWith(RobolectricTestRunner.class)
public class VerifyAlertTest {

    @Test
    public void anAlertRefusesTheLoginAndItsButtonClosesItOrEndsTheGame() throws Exception {
        HostGameActivity game = ExampleGame.start();
        AccountExample.LoginListener frozen = AccountExample.logIn(game, "frozen", "frozen1234");
        // The login finishes unsuccessfully before the alert is inspected.
        assertTrue(ExampleGame.runUntil(() -> frozen.finished, 10000));
        assertFalse(frozen.success);
        Dialog alert = AntiExample.waitForDialog("m4399_id_tv_positive");
        assertEquals("账号 frozen 已冻结，暂时无法登录",
                ((TextView) AntiExample.view(alert, "m4399_id_tv_dialog_title")).getText().toString());
        AntiExample.view(alert, "m4399_id_tv_positive").performClick();
        assertFalse(alert.isShowing());
        assertFalse(OperateApi.isLoggedIn());

        AccountExample.LoginListener banned = AccountExample.logIn(game, "banned", "banned1234");
        assertTrue(ExampleGame.runUntil(() -> banned.finished, 10000));
        AntiExample.view(AntiExample.waitForDialog("m4399_id_tv_positive"), "m4399_id_tv_positive").performClick();
        // playUntil runs the game until the activity is finishing, and by then the emulated
        // process must have been killed.
        assertTrue(AntiExample.playUntil(game::isFinishing));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}

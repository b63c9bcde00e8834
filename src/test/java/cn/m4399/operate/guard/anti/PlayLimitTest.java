package cn.m4399.operate.guard.anti;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import game.AccountExample;
import game.AntiExample;
import game.ExampleGame;
import game.HostGameActivity;
import standin.State;

@RunWith(RobolectricTestRunner.class)
public class PlayLimitTest {

    @Test
    public void aMinorPastTheAllowedTimeGetsTheLimitDialogWhichEndsTheGame() throws Exception {
        HostGameActivity game = ExampleGame.start();
        State state = ExampleGame.server.state;
        state.idNumbers.put("1001", AntiExample.MINOR_ID);
        state.playSeconds.put("1001", state.minorAllowedSeconds);
        AccountExample.logIn(game, "player1", "pass1234");

        Dialog limit = AntiExample.waitForDialog("m4399_ope_id_mhs");
        assertTrue(limit instanceof AgaDialog);
        AntiExample.view(limit, "m4399_id_tv_negative").performClick();
        assertTrue(AntiExample.playUntil(game::isFinishing));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}

/*
 * Takes minors through three anti-addiction outcomes by setting the server clock and play time. A
 * login at 21:30 local time shows the time-left dialog. An hour later the heartbeat answers the
 * night ban, and that dialog's button logs the player out. A second minor who has used all the
 * allowed seconds gets a limit dialog whose button finishes the game and kills the process.
 * Dialogs are found by their message view, and time is moved on with AntiExample.
 */
package cn.m4399.operate.guard.anti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Process;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;

import cn.m4399.operate.OperateApi;
import game.AccountExample;
import game.AntiExample;
import game.ExampleGame;
import game.HostGameActivity;
import standin.State;

@RunWith(RobolectricTestRunner.class)
public class PlayLimitTest {

    @Test
    public void aMinorIsToldTheTimeLeftIsBannedAtNightAndPastTheAllowedTimeTheGameEnds() throws Exception {
        HostGameActivity game = ExampleGame.start();
        State state = ExampleGame.server.state;
        // 21:30: the session starts with the time left today and to the night ban.
        state.idNumbers.put("1002", AntiExample.MINOR_ID);
        // 13:30 UTC at offset +8 is 21:30 local time.
        state.clock = Clock.fixed(Instant.parse("2024-05-01T13:30:00Z"), ZoneOffset.ofHours(8));
        AccountExample.logIn(game, "player2", "pass5678");
        AgaDialog tip = (AgaDialog) AntiExample.waitForDialog("m4399_ope_id_mhs");
        assertEquals("知道了，继续", ((TextView) AntiExample.view(tip, "m4399_id_tv_negative")).getText().toString());
        AntiExample.view(tip, "m4399_id_tv_negative").performClick();
        assertTrue(AntiExample.playUntil(() -> !tip.isShowing()));

        // 22:30: the next heartbeat answers the night ban, which logs out.
        state.clock = Clock.offset(state.clock, Duration.ofHours(1));
        // Advancing by the server's interval triggers the next heartbeat, which reads the moved
        // clock.
        AntiExample.advance(state.heartbeatInterval);
        AgaDialog ban = (AgaDialog) AntiExample.waitForDialog("m4399_ope_id_mhs");
        assertEquals("夜间禁玩", ban.title);
        AntiExample.view(ban, "m4399_id_tv_negative").performClick();
        assertTrue(AntiExample.playUntil(() -> !OperateApi.isLoggedIn()));

        state.idNumbers.put("1001", AntiExample.MINOR_ID);
        // Play seconds equal to the allowed amount leave no time for this login.
        state.playSeconds.put("1001", state.minorAllowedSeconds);
        AccountExample.logIn(game, "player1", "pass1234");

        Dialog limit = AntiExample.waitForDialog("m4399_ope_id_mhs");
        assertTrue(limit instanceof AgaDialog);
        AntiExample.view(limit, "m4399_id_tv_negative").performClick();
        // This dialog's button ends the game: the activity finishes and the process is killed.
        assertTrue(AntiExample.playUntil(game::isFinishing));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}

/*
 * Puts a minor 101 seconds short of the allowed play time at 14:00 local time, restarts the guard
 * and requests a heartbeat. The answer has code 202 and reports 100 seconds remaining. Advancing
 * 90 seconds shows no limit dialog yet, and 15 more seconds pass the 100 and bring the dialog up.
 */
package cn.m4399.operate.guard.anti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;

import cn.m4399.operate.PopConfig;
import cn.m4399.operate.TestSetup;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import game.AntiExample;
import game.ExampleGame;
import standin.State;

/**
 * A minor near the allowed time: the answer's remaining time is counted down, and when it runs
 * out the limit dialog shows.
 */
@RunWith(RobolectricTestRunner.class)
public class RemainingTimeTest {

    @Test
    public void theLimitDialogShowsWhenTheRemainingTimeRunsOut() throws Exception {
        ExampleGame.start();
        State state = ExampleGame.server.state;
        state.idNumbers.put("1001", AntiExample.MINOR_ID);
        // 06:00 UTC at offset +8 is 14:00 local time, away from the night ban hours.
        state.clock = Clock.fixed(Instant.parse("2024-05-01T06:00:00Z"), ZoneOffset.ofHours(8));
        // From this 101-second gap the server answers 100 seconds remaining, as asserted below.
        state.playSeconds.put("1001", state.minorAllowedSeconds - 101);
        UserModel user = TestSetup.logIn("1001");
        AntiGuard guard = OperateSession.getInstance().getAntiCheat();
        // Restarting the guard before the silent heartbeat matches how the guard starts after a
        // login.
        guard.restart(false);
        final AlResult<?>[] first = new AlResult<?>[1];
        guard.requestHeartbeatSilently(user, result -> first[0] = result);
        assertTrue(ExampleGame.runUntil(() -> first[0] != null, 5000));
        assertEquals(202, first[0].code());
        assertEquals(100, ((PopConfig) first[0].data()).timeRemaining);

        // 90 of the 100 seconds have passed, so the countdown has not run out and no limit dialog
        // is showing.
        AntiExample.advance(90);
        assertNull(AntiExample.dialogWith("m4399_ope_id_mhs"));

        // 15 more seconds make 105, past the 100 remaining, so the limit dialog must show.
        AntiExample.advance(15);
        Dialog limit = AntiExample.waitForDialog("m4399_ope_id_mhs");
        assertTrue(limit instanceof AgaDialog);
        assertEquals("防沉迷提示", ((AgaDialog) limit).title);
    }
}

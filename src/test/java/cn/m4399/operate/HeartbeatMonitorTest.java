/*
 * Checks two timers that run after login on the main looper: the heartbeat event reaches the
 * server after 50 s of play, and once the server marks the player's state as kicked, the
 * abnormal-login check shows a KickoffDialog whose button counts down from 5 and which closes when
 * the countdown ends.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ResourceUtils;
import game.ExampleGame;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatMonitorTest {

    @Test
    public void theHeartbeatReportsPlayAndAnotherLoginKicksThePlayerOff() throws Exception {
        ExampleGame.start();
        UserModel player = TestSetup.logIn("2001");

        // The config gives no heartbeat time: a beat every 50 s of play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertTrue(ExampleGame.runUntil(() -> ExampleGame.server.state.events.contains("APP_HEARTBEAT"), 5000));

        // The player logs in on another device: the next abnormal-login check (every 30 s) answers 105.
        ExampleGame.server.state.kicked.add(player.state);
        // Steps one second at a time for at most 30 s, one check period, and after each step waits
        // 300 ms for the answer, stopping as soon as the dialog appears.
        for (int s = 0; s < 30 && !(ShadowDialog.getLatestDialog() instanceof KickoffDialog); s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            ExampleGame.runUntil(() -> ShadowDialog.getLatestDialog() instanceof KickoffDialog, 300);
        }
        Dialog kickoff = ShadowDialog.getLatestDialog();
        assertTrue(kickoff instanceof KickoffDialog);
        assertEquals("重新登录(5)",
                ((TextView) kickoff.findViewById(ResourceUtils.getIdByName("m4399_id_tv_positive"))).getText().toString());

        // Its countdown closes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(kickoff.isShowing());
    }
}

/*
 * Uses a logged-in adult to check two heartbeat rules. An answer signed with a different server
 * secret is refused with code 3 and the signature-failure message. After a restart, the interval
 * from the first answer (10 seconds, set on the server) paces the next report. Play seconds
 * recorded by the server show whether that report arrived.
 */
package cn.m4399.operate.guard.anti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.TestSetup;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import game.AntiExample;
import game.ExampleGame;
import standin.State;

/**
 * The heartbeat refuses an answer whose signature does not check, and follows the interval the
 * server answers.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatRulesTest {

    @Test
    public void aBadSignatureIsRefusedAndTheAnsweredIntervalPacesTheHeartbeat() throws Exception {
        ExampleGame.start();
        State state = ExampleGame.server.state;
        state.idNumbers.put("1001", AntiExample.ADULT_ID);
        state.heartbeatInterval = 10;
        UserModel user = TestSetup.logIn("1001");
        AntiGuard guard = OperateSession.getInstance().getAntiCheat();

        String secret = state.fcmSecret;
        // Changing only the server's secret makes the signature of its answer fail the client's
        // check.
        state.fcmSecret = "another-secret";
        final AlResult<?>[] refused = new AlResult<?>[1];
        guard.requestHeartbeat(user, false, false, result -> refused[0] = result);
        assertTrue(ExampleGame.runUntil(() -> refused[0] != null, 5000));
        assertFalse(refused[0].success());
        assertEquals(3, refused[0].code());
        assertEquals(ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_anti_sign_validate_failure")),
                refused[0].message());

        // As after a login: the guard starts, the first heartbeat answers 10 s (the config says 75 s).
        state.fcmSecret = secret;
        // restart(false) brings the guard back to the state it has after a login, before its first
        // heartbeat.
        guard.restart(false);
        final AlResult<?>[] first = new AlResult<?>[1];
        guard.requestHeartbeatSilently(user, result -> first[0] = result);
        assertTrue(ExampleGame.runUntil(() -> first[0] != null, 5000));
        assertEquals(200, first[0].code());
        // The play seconds read before advancing are the baseline. Exactly 10 more after advancing
        // 10 seconds shows one heartbeat at the answered interval rather than the configured 75 s.
        int played = AntiExample.playSeconds(state, "1001");
        AntiExample.advance(10);
        assertTrue(ExampleGame.runUntil(() -> AntiExample.playSeconds(state, "1001") == played + 10, 5000));
    }
}

package cn.m4399.operate.guard.anti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.PopConfig;
import cn.m4399.operate.TestSetup;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import game.AntiExample;
import game.ExampleGame;
import standin.State;

/**
 * The heartbeat as it runs after a login: it follows the interval the server answers, and it
 * refuses an answer whose signature does not check.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatRulesTest {

    @Test
    public void theAnsweredIntervalPacesTheHeartbeatAndABadSignatureIsRefused() throws Exception {
        ExampleGame.start();
        State state = ExampleGame.server.state;
        state.idNumbers.put("1001", AntiExample.ADULT_ID);
        state.heartbeatInterval = 10;
        UserModel user = TestSetup.logIn("1001");
        AntiGuard guard = OperateSession.getInstance().getAntiCheat();
        guard.restart(true);
        assertTrue(ExampleGame.runUntil(() -> AntiExample.playSeconds(state, "1001") == 1, 5000));

        // The config says 75 s; the answer says 10 s, so the next heartbeat tells of 10 s more.
        AntiExample.advance(10);
        assertTrue(ExampleGame.runUntil(() -> AntiExample.playSeconds(state, "1001") == 11, 5000));

        state.fcmSecret = "another-secret";
        final AlResult<?>[] answer = new AlResult<?>[1];
        guard.requestHeartbeat(user, true, false, result -> answer[0] = result);
        assertTrue(ExampleGame.runUntil(() -> answer[0] != null, 5000));
        assertFalse(answer[0].success());
        assertEquals(3, answer[0].code());
        assertEquals(ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_anti_sign_validate_failure")),
                answer[0].message());
    }
}

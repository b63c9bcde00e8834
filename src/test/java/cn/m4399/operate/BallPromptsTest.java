/*
 * Checks which prompts show beside the floating ball after login and whether the ball shows its
 * badge. The test server's state is seeded with a notice, a complaint answer and per-user coupon
 * delays. play logs in and waits, and prompts reads the prompts by clicking through them in order.
 * Each player is logged out before the next login.
 */
package cn.m4399.operate;

import static cn.m4399.operate.FloatingBallTest.logIn;
import static cn.m4399.operate.FloatingBallTest.waitFor;
import static cn.m4399.operate.FloatingBallTest.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import game.ExampleGame;
import game.HostGameActivity;
import standin.BallEndpoints;
import standin.Game;
import standin.State;

@RunWith(RobolectricTestRunner.class)
public class BallPromptsTest {

    /** The messages of the prompts beside the ball, the one on screen first. */
    static List<String> prompts(HostGameActivity game) {
        ToastWindow toast = window(game, ToastWindow.class);
        List<String> messages = new ArrayList<>();
        // Clicking look on the shown prompt moves on to the next one, so the loop drains the
        // queue; it ends when the window or its item is gone.
        while (toast != null && toast.item != null) {
            messages.add(toast.item.message);
            toast.onLookClick(false);
        }
        return messages;
    }

    /** Logs in and waits for the prompt checks: the notice, the last one, comes or never will. */
    static LogoRotateView play(HostGameActivity game, String uid) throws Exception {
        logIn(uid);
        LogoRotateView ball = window(game, LogoRotateView.class);
        // A condition that is never true makes waitFor run the full 1500 ms, which gives every
        // prompt check time to answer.
        waitFor(() -> false, 1500);
        return ball;
    }

    @Test
    public void eachPromptShowsByItsRule() throws Exception {
        HostGameActivity game = FloatingBallTest.start();
        State state = ExampleGame.server.state;
        state.notices.put(Game.DEMO_KEY, new BallEndpoints.Notice("1700000000", "停服公告", "今晚停服维护", ""));
        state.complaintAnswers.put("3001", "answer-1");
        // A delay of 150 for user 3001 shows as 2 whole minutes in the coupon prompt, so the
        // minutes are rounded down; a delay of 0 for 3002 makes the coupon takeable now.
        state.couponDelays.put("3001", Collections.singletonMap("c1", 150));
        state.couponDelays.put("3002", Collections.singletonMap("c2", 0));

        // First login: the close tip, then the coupon (in whole minutes), the answer, the notice.
        LogoRotateView ball = play(game, "3001");
        assertTrue(ball.badgeShown);
        assertEquals(List.of("拖动悬浮球到屏幕底部可隐藏，隐藏后摇一摇手机即可找回", "再玩2分钟即可领取优惠券",
                "你的投诉有新的回复", "今晚停服维护"), prompts(game));

        // Once the answer was read, the same answer and the same notice prompt no more.
        new BallPrefs().saveReadMsg("answer-1");
        // Logging out first lets the same uid log in again and run the checks anew.
        OperateCenter.getInstance().logout();
        play(game, "3001");
        assertEquals(List.of("再玩2分钟即可领取优惠券"), prompts(game));

        // Another player: a coupon to take now (the red dot with it), and the notice again.
        OperateCenter.getInstance().logout();
        ball = play(game, "3002");
        assertTrue(ball.badgeShown);
        assertEquals(List.of("拖动悬浮球到屏幕底部可隐藏，隐藏后摇一摇手机即可找回", "你有一张优惠券可以领取了",
                "今晚停服维护"), prompts(game));

        // Nothing for this player: no red dot.
        OperateCenter.getInstance().logout();
        // With the notices cleared, the close tip is the only prompt left.
        state.notices.clear();
        ball = play(game, "3003");
        assertFalse(ball.badgeShown);
        assertEquals(List.of("拖动悬浮球到屏幕底部可隐藏，隐藏后摇一摇手机即可找回"), prompts(game));
    }
}

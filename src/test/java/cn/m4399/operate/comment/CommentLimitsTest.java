package cn.m4399.operate.comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import cn.m4399.operate.Preferences;
import cn.m4399.operate.TestSetup;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.OperateSession;
import game.ExampleGame;
import standin.Game;

@RunWith(RobolectricTestRunner.class)
public class CommentLimitsTest {

    @Test
    public void playingOnUsesTheDaysVisitsAndDecliningEndsThePromptForToday() throws Exception {
        ExampleGame.start();
        ExampleGame.server.state.games.get(Game.DEMO_KEY).commentCycle = 2;
        // Counters are stored as "date,count", so expected values are built from today's date,
        // e.g. today + ",1".
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        final CommentController controller = OperateSession.getInstance().commentManager;
        TestSetup.logIn("6001");
        ExampleGame.runUntil(() -> controller.commentEntity != null, 5000);

        // "Play on" counts a visit and asks again after the next cycle.
        Intent intent = CommentControllerTest.promptAfterCycle();
        Activity prompt = Robolectric.buildActivity(OperateActivity.class, intent).setup().get();
        CommentControllerTest.button(prompt, "m4399_ope_id_btn_positive").performClick();
        // The first "play on" of the day is stored with a count of 1.
        assertEquals(today + ",1", Preferences.getString(CommentDialogFragment.KEY_EXPERIENCE_AGAIN_TIMES, ""));

        // The second visit of the day reaches the times allowed: no new prompt, and none today.
        prompt = Robolectric.buildActivity(OperateActivity.class, CommentControllerTest.promptAfterCycle()).setup().get();
        CommentControllerTest.button(prompt, "m4399_ope_id_btn_positive").performClick();
        // Reaching the day's limit records today in the not-prompt counter instead.
        assertEquals(today + ",1", Preferences.getString(CommentDialogFragment.KEY_NOT_PROMPT_TIMES, ""));
        assertNull(CommentControllerTest.promptAfterCycle());

        // Logging in again checks again, but today is declined.
        TestSetup.logIn("6001");
        // Runs the looper for a second with no condition, giving the re-login's check time to
        // answer.
        ExampleGame.runUntil(() -> false, 1000);
        // The entity stays null because today is already declined.
        assertNull(controller.commentEntity);

        // Asking by hand, a player who commented gets the server's word instead of the prompt.
        ExampleGame.server.state.commented.add("6002");
        TestSetup.logIn("6002");
        // Called directly, past the timer; the answer comes back as a toast, not a prompt.
        controller.showCommentDialog(OperateSession.getInstance().getActivity());
        assertTrue(ExampleGame.runUntil(() -> "您已经评价过了，感谢支持".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }
}

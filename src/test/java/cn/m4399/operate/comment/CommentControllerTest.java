/*
 * Checks that a logged-in player is offered the comment prompt once the game's comment cycle has
 * passed. play advances real time and the main looper together, second by second, so timers on
 * either clock fire. promptAfterCycle plays three seconds and returns the next activity the
 * session started, whose intent names the prompt fragment. CommentLimitsTest reuses these helpers.
 */
package cn.m4399.operate.comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import cn.m4399.operate.TestSetup;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.AbsActivity;
import game.ExampleGame;
import standin.Game;

@RunWith(RobolectricTestRunner.class)
public class CommentControllerTest {

    /** Plays on for the given seconds: the main looper runs its timers through them. */
    static void play(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            // Sleeping for real and idling the looper for the same second keeps wall-clock time
            // and scheduled time in step.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** The prompt the comment timer opens after a cycle of play, or null. */
    static Intent promptAfterCycle() throws InterruptedException {
        // The prompt is started from the session's activity, so that activity's started intents
        // are the ones inspected.
        final Activity session = OperateSession.getInstance().getActivity();
        // Three seconds of play are given for the short cycle the tests configure.
        play(3);
        ExampleGame.runUntil(() -> shadowOf(session).peekNextStartedActivity() != null, 3000);
        // This returns null when nothing was started, which lets callers assert that no prompt
        // came.
        return shadowOf(session).getNextStartedActivity();
    }

    static Button button(Activity prompt, String id) {
        return prompt.findViewById(ResourceUtils.getIdByName(id));
    }

    @Test
    public void aLoggedInPlayerIsAskedForACommentAfterACycleOfPlay() throws Exception {
        ExampleGame.start();
        // A cycle of 2 on the demo game keeps the wait for the prompt down to a few seconds.
        ExampleGame.server.state.games.get(Game.DEMO_KEY).commentCycle = 2;
        TestSetup.logIn("5001");
        final CommentController controller = OperateSession.getInstance().commentManager;
        // The prompt is only awaited once the controller holds its comment entity from the server.
        ExampleGame.runUntil(() -> controller.commentEntity != null, 5000);

        Intent intent = promptAfterCycle();
        assertEquals(CommentDialogFragment.class.getName(), intent.getStringExtra(AbsActivity.KEY_ENTRY_FRAGMENT));
        // The intent is replayed into a real OperateActivity so that the fragment's buttons can be
        // read.
        Activity prompt = Robolectric.buildActivity(OperateActivity.class, intent).setup().get();
        assertEquals("去游戏盒评价", button(prompt, "m4399_ope_id_btn_top").getText().toString());
        assertEquals("不再提醒", button(prompt, "m4399_ope_id_btn_negative").getText().toString());
        assertEquals("再玩一会", button(prompt, "m4399_ope_id_btn_positive").getText().toString());

        // Commenting goes to the game box; without it, its download is offered.
        button(prompt, "m4399_ope_id_btn_top").performClick();
        // Without the game box package installed, the click shows a dialog offering its download.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}

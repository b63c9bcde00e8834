/*
 * Calls openExtension with a role value and inspects the activity it starts. That activity hosts
 * FeedbackFragment with the title asserted below, and loads a complaint page url carrying the SDK
 * version, with the role as the last query parameter.
 */
package cn.m4399.operate.extension.ics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import cn.m4399.operate.OperateApi;
import cn.m4399.operate.TestSetup;
import cn.m4399.operate.component.FeedbackFragment;
import cn.m4399.operate.support.app.AbsActivity;
import game.ExampleGame;
import game.HostGameActivity;

@RunWith(RobolectricTestRunner.class)
public class ComplaintApiTest {

    @Test
    public void openExtensionOpensTheComplaintPageWithTheGamesInfo() throws Exception {
        final HostGameActivity game = ExampleGame.start();
        TestSetup.logIn("4001");

        OperateApi.openExtension(game, Collections.singletonMap("role", "剑士"));
        // The activity is started from the game activity, possibly after asynchronous work, so the
        // test polls for it for up to 5 seconds.
        ExampleGame.runUntil(() -> shadowOf(game).peekNextStartedActivity() != null, 5000);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(FeedbackFragment.class.getName(), intent.getStringExtra(AbsActivity.KEY_ENTRY_FRAGMENT));
        assertEquals("投诉反馈", intent.getBundleExtra(AbsActivity.KEY_PASSTHROUGH_ARGS).getString("AbsFragment.KEY_FRAGMENT_TITLE"));
        String url = intent.getBundleExtra(AbsActivity.KEY_PASSTHROUGH_ARGS).getString("HtmlFragment.KEY_ENTRY_URL");
        assertTrue(url, url.contains("/complaint/add.html?sdk_version="));
        // The role is appended last, URL-encoded as UTF-8 percent escapes of the value passed in.
        assertTrue(url, url.endsWith("&role=%E5%89%91%E5%A3%AB"));
    }
}

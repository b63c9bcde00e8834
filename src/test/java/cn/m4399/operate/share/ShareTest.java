/*
 * Calls share on the host game for logged-in uid "3001", builds the panel activity from the intent
 * the game started, and checks its title and channel counts: 2 internal, 3 external. It then
 * clicks channels under three device states. Without the game box, a download dialog appears. With
 * the game box but without the app the external channel needs, a toast appears. With both
 * installed, the share goes to the game box through a for-result intent carrying the channel, uid
 * and share data. Any result from the game box finishes the panel.
 */
package cn.m4399.operate.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.OperateApi;
import cn.m4399.operate.TestSetup;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.ResourceUtils;
import game.ExampleGame;
import game.HostGameActivity;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Test
    public void thePanelListsTheServedChannelsAndHandsTheShareToTheGameBox() throws Exception {
        final HostGameActivity game = ExampleGame.start();
        TestSetup.logIn("3001");

        OperateApi.share(game);
        // The panel is started asynchronously; peek leaves the intent queued so that the next line
        // can take it with getNextStartedActivity.
        ExampleGame.runUntil(() -> shadowOf(game).peekNextStartedActivity() != null, 5000);
        // Robolectric records started activities without launching them, so the test builds the
        // panel itself from the recorded intent.
        Activity panel = Robolectric.buildActivity(OperateActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        assertEquals("分享《演示游戏》给好友",
                ((TextView) panel.findViewById(ResourceUtils.getIdByName("m4399_ope_id_tv_share_title"))).getText().toString());
        GridView internal = panel.findViewById(ResourceUtils.getIdByName("m4399_ope_id_gv_share_internal"));
        GridView external = panel.findViewById(ResourceUtils.getIdByName("m4399_ope_id_gv_share_external"));
        assertEquals(2, internal.getAdapter().getCount());
        assertEquals(3, external.getAdapter().getCount());

        // Without the game box, a channel offers its download.
        internal.performItemClick(null, 0, 0);
        // At this point the game box is not installed, so clicking internal item 0 must open a
        // dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // With it but without QQ, the QQ channel tells so.
        TestSetup.installGameBox(GameBoxLauncher.ACTION_SHARE);
        external.performItemClick(null, 1, 1);
        assertEquals("请先安装QQ", ShadowToast.getTextOfLatestToast());

        TestSetup.install("com.tencent.mobileqq");
        external.performItemClick(null, 1, 1);
        // The share is sent with startActivityForResult from the panel, so the panel's shadow
        // records the intent with its request.
        ShadowActivity.IntentForResult share = shadowOf(panel).getNextStartedActivityForResult();
        assertEquals(GameBoxLauncher.ACTION_SHARE, share.intent.getAction());
        assertEquals("qq", share.intent.getStringExtra("to_channel"));
        assertEquals("3001", share.intent.getStringExtra("uid"));
        // contains only checks that this id appears somewhere in the share payload, not where.
        assertTrue(share.intent.getStringExtra("shareData").contains("100216"));

        // Whatever the game box answers closes the panel.
        shadowOf(panel).receiveResult(share.intent, Activity.RESULT_OK, new Intent());
        assertTrue(panel.isFinishing());
    }
}

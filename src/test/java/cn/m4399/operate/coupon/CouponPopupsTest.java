/*
 * Checks the coupon dialogs that follow login and the VIP notice that follows a paid order. take
 * waits for a showing dialog whose title view holds the expected title and then presses its get
 * button, so the dialogs must come in the order the tests take them. The first test seeds VIP
 * coupons and new coupons and expects them after the notice dialog, all ending in the user's pay
 * coupons. The second pays from the game balance, queues a VIP notice and plays until the cycle
 * shows it.
 */
package cn.m4399.operate.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

import cn.m4399.operate.OperateApi;
import cn.m4399.operate.Order;
import cn.m4399.operate.account.notice.NoticeDialog;
import cn.m4399.operate.support.ResourceUtils;
import game.AccountExample;
import game.AntiExample;
import game.ExampleGame;
import game.HostGameActivity;
import game.RechargeExample;
import standin.GameServer;
import standin.State;

@RunWith(RobolectricTestRunner.class)
public class CouponPopupsTest {

    private static JSONObject coupon(String id, String name) throws Exception {
        // The expiry is one day after now in Unix seconds, so the coupons stay valid during the
        // test.
        return new JSONObject().put("id", id).put("name", name).put("desc", "全部游戏可用").put("quota", 5)
                .put("min_recharge", 30).put("expire_time", System.currentTimeMillis() / 1000 + 86400);
    }

    /** Waits for the coupon dialog titled so, and takes its coupons with its one button. */
    private static Dialog take(String title) {
        int titleId = ResourceUtils.getIdByName("m4399_ope_id_tv_coupon_dialog_title");
        // The title check keeps a loading dialog or the previous coupon dialog from matching;
        // contentEquals compares the title with the CharSequence the TextView holds.
        assertTrue(ExampleGame.runUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(titleId) != null
                && title.contentEquals(((TextView) ShadowDialog.getLatestDialog().findViewById(titleId)).getText()), 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(ResourceUtils.getIdByName("m4399_ope_id_btn_coupon_get")).performClick();
        return dialog;
    }

    @Test
    public void theVipCouponsThenTheNewCouponShowAfterTheNoticeAndBecomeTheUsers() throws Exception {
        // A fresh server is started before the game, so the seeded coupons are in its state when
        // login asks for them.
        ExampleGame.server = GameServer.start();
        // A player with a verified real name passes the anti-addiction check at once.
        ExampleGame.server.state.idNumbers.put("1001", "11010519491231002X");
        ExampleGame.server.state.vipCoupons.put("1001", Arrays.asList(coupon("v1", "VIP满30减5"), coupon("v2", "VIP满50减8")));
        ExampleGame.server.state.newCoupons.put("1001", Collections.singletonList(coupon("2001", "新人满30减5")));
        HostGameActivity game = ExampleGame.start();
        AccountExample.logIn(game, "player1", "pass1234");

        assertTrue(ExampleGame.runUntil(() -> ShadowDialog.getLatestDialog() instanceof NoticeDialog, 10000));
        ShadowDialog.getLatestDialog().dismiss();
        Dialog vip = take("VIP专属优惠券");
        // Two VIP coupons make two pages in the pager.
        assertEquals(2, ((ViewPager) vip.findViewById(ResourceUtils.getIdByName("m4399_ope_vip_coupon_new_viewPager"))).getAdapter().getCount());
        Dialog fresh = take("新人优惠券");
        assertEquals("新人满30减5", ((TextView) fresh.findViewById(ResourceUtils.getIdByName("m4399_ope_id_tv_coupon_name"))).getText().toString());

        assertTrue(ExampleGame.runUntil(() -> !fresh.isShowing(), 2000));
        // Two VIP coupons and one new coupon give 3 in the user's pay coupons.
        assertEquals(3, ExampleGame.server.state.payCoupons.get("1001").size());
    }

    @Test
    public void aVipNoticeHeldAfterAPaidOrderShowsAtTheCycleAndIsMarkedRead() throws Exception {
        HostGameActivity game = ExampleGame.start();
        AccountExample.logIn(game, "player1", "pass1234");
        State state = ExampleGame.server.state;
        // A balance of 50 covers the order of 6 paid in game currency.
        state.balances.put("1001", 50.0);
        state.vipNoticeCycle = ",5"; // an empty cycle in the label answer is skipped
        RechargeExample.pay(RechargeExample.recharge(game, new Order(6, "vip-1"), new RechargeExample.Result()).get(), "游币");
        // The VIP notice is put only after the order exists, so it waits for the notice cycle to
        // show it.
        assertTrue(ExampleGame.runUntil(() -> !state.orders.isEmpty(), 10000));
        state.vipNotices.put("1001", "您已升级为VIP2\n充值享更多优惠");

        int titleId = ResourceUtils.getIdByName("m4399_ope_id_tv_coupon_dialog_title");
        assertTrue(AntiExample.playUntil(() -> ShadowDialog.getLatestDialog().findViewById(titleId) != null));
        Dialog notice = take("VIP特权通知");
        LinearLayout lines = notice.findViewById(ResourceUtils.getIdByName("m4399_ope_vip_upgrade_ll"));
        // The notice text becomes one row per line, split at the newline; the second row's
        // description is the text after it.
        assertEquals(2, lines.getChildCount());
        assertEquals("充值享更多优惠", ((TextView) lines.getChildAt(1).findViewById(ResourceUtils.getIdByName("m4399_ope_vip_upgrade_desc"))).getText().toString());
        // Taking the notice tells the server it was read, which removes it from vipNotices.
        assertTrue(ExampleGame.runUntil(() -> !state.vipNotices.containsKey("1001"), 5000));
        assertFalse(notice.isShowing());
        // The cycle is set back and the user is logged out, so later tests start from these.
        state.vipNoticeCycle = "5,30";
        OperateApi.logout();
    }
}

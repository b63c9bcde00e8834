/*
 * Seeds the server with a balance, one new coupon for uid "1001" and a pay-reward rule for the
 * demo game (quota 5, min_recharge 30, days 7), then opens a recharge page for an order of 6.
 * Before paying, the banner must already show the waiting coupon. After paying, the result page
 * must offer a reward with quota 5. Clicking receive must raise the success toast and store a
 * coupon on the server whose id is "R" followed by the paid order's id.
 */
package cn.m4399.operate.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import cn.m4399.operate.Order;
import cn.m4399.operate.support.ResourceUtils;
import game.AccountExample;
import game.ExampleGame;
import game.HostGameActivity;
import game.RechargeExample;
import standin.Game;
import standin.State;

@RunWith(RobolectricTestRunner.class)
public class PayCouponsTest {

    @Test
    public void thePayPageShowsTheCouponsWaitingAndAPaidOrderEarnsOneToReceive() throws Exception {
        HostGameActivity game = ExampleGame.start();
        AccountExample.logIn(game, "player1", "pass1234");
        State state = ExampleGame.server.state;
        state.balances.put("1001", 50.0);
        state.newCoupons.put("1001", Collections.singletonList(new JSONObject().put("id", "2001").put("name", "新人满30减5")));
        // The quota of 5 set here is the value the result page shows in the quota text asserted
        // after paying.
        state.payRewards.put(Game.DEMO_KEY, new JSONObject().put("quota", 5).put("min_recharge", 30).put("days", 7));

        RechargeExample.Result result = new RechargeExample.Result();
        RechargeActivity page = RechargeExample.recharge(game, new Order(6, "reward-1"), result).get();
        // The banner is checked before any payment, so it reflects the coupon list already seeded
        // on the server.
        TextView banner = page.findViewById(ResourceUtils.getIdByName("m4399_pay_coupon_obtain"));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("1张优惠券待领取", banner.getText().toString());

        RechargeExample.pay(page, "游币");
        int receive = ResourceUtils.getIdByName("m4399_pay_coupon_receive_tv");
        // The receive view exists only once the result shows the reward, so its presence also
        // marks the payment as finished.
        assertTrue(ExampleGame.runUntil(() -> page.findViewById(receive) != null, 10000));
        TextView quota = page.findViewById(ResourceUtils.getIdByName("m4399_ope_id_tv_quota"));
        assertEquals("5元", quota.getText().toString());
        page.findViewById(receive).performClick();
        // The toast comes after the receive request returns, so the test polls for it rather than
        // reading it at once.
        assertTrue(ExampleGame.runUntil(() -> "领取成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        String order = state.orders.keySet().iterator().next();
        // Worked example: if the paid order's id is "X", the coupon stored for "1001" must have
        // the id "RX".
        assertEquals("R" + order, state.payCoupons.get("1001").get(0).getString("id"));
        RechargeExample.leaveResult(page, result);
        assertTrue(result.success);
    }
}

/*
 * Drives the recharge rules through the example host game under Robolectric: each test first calls
 * start() so that a user is logged in and RechargeManager holds a pay config. The order, coupon
 * and channel checks below all read that config. refused() wraps a recharge that must fail before
 * any page opens. The coupon test seeds the server state, fetches the coupons, and then asks
 * OrderModel directly. The inquiry test feeds hand-built replies to the rules from
 * InquiryRuleFactory.
 */
package cn.m4399.operate.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import cn.m4399.operate.OperateApi;
import cn.m4399.operate.Order;
import cn.m4399.operate.OrderModel;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.inquire.InquiryRuleFactory;
import cn.m4399.operate.support.AlResult;
import game.AccountExample;
import game.ExampleGame;
import game.HostGameActivity;
import game.RechargeExample;

/**
 * The rules the recharge rests on: the order checks, the amounts a channel allows, which coupons
 * apply, and how an inquiry's answer reads.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeRulesTest {

    /**
     * Logs in only when no user is logged in yet, so tests that share a session do not log in
     * twice. It then polls for up to 5000 ms until the pay info is non-null, because later
     * OrderModel and coupon calls depend on it.
     */
    private static HostGameActivity start() throws Exception {
        HostGameActivity game = ExampleGame.start();
        if (!OperateApi.isLoggedIn()) {
            AccountExample.logIn(game, "player1", "pass1234");
        }
        ExampleGame.runUntil(() -> RechargeManager.getInstance().getPayInfo() != null, 5000);
        return game;
    }

    /**
     * A refused order must open no RechargeActivity (null returned), must report success false and
     * must report code 5. The result is returned so the caller can compare its message.
     */
    private static RechargeExample.Result refused(HostGameActivity game, Order order) {
        RechargeExample.Result result = new RechargeExample.Result();
        assertEquals(null, RechargeExample.recharge(game, order, result));
        assertFalse(result.success);
        assertEquals(5, result.code);
        return result;
    }

    @Test
    public void anOrderOutOfTheRulesIsRefusedWithItsReason() throws Exception {
        HostGameActivity game = start();
        // 0 and 50001 lie just outside the range on either side, so both bounds are tested with
        // the same message.
        assertEquals("充值金额须在1至50000元之间", refused(game, new Order(0, "m-low")).message);
        assertEquals("充值金额须在1至50000元之间", refused(game, new Order(50001, "m-high")).message);
        // The order id is "m" plus 33 digits, 34 characters in all, two over the limit of 32.
        assertEquals("订单号不能超过32位", refused(game, new Order(6, "m123456789012345678901234567890123")).message);
        assertEquals("订单号含有非法字符：#", refused(game, new Order(6, "m#1")).message);
        // The commodity name is the ten-character run three times plus three more, 33 characters,
        // one over 32.
        assertEquals("商品名称不能超过32个字",
                refused(game, new Order(6, "m-long").commodity("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三")).message);
    }

    @Test
    public void aSecondRechargeWhileTheConfigLoadsIsRefusedAndTheFirstEnds() throws Exception {
        HostGameActivity game = start();
        // A cloud host's config of another game drops the pay config: the next recharge fetches it first.
        RechargeManager.getInstance().setPayInfo(new JSONObject().put("GAME_KEY", "other").toString(),
                OperateApi.getCurrentUser().getUid());
        // Both results exist before the calls so that the lambda below can report into them.
        RechargeExample.Result first = new RechargeExample.Result();
        RechargeExample.Result second = new RechargeExample.Result();
        // Both recharges are started from one block, so the second arrives while the first is
        // still fetching the dropped config. get() waits for the page the first one opens.
        RechargeActivity page = RechargeExample.recharge(game, () -> {
            RechargeManager.getInstance().recharge(game, new Order(6, "r-first"), first);
            RechargeManager.getInstance().recharge(game, new Order(6, "r-second"), second);
        }, first).get();
        // Leaving the page is what ends the first recharge. The test then waits up to 3000 ms for
        // its finished flag.
        RechargeExample.back(page);
        ExampleGame.runUntil(() -> first.finished, 3000);
        // The second call was refused at once; the first ended as the player left its page.
        assertEquals(5, second.code);
        assertEquals("上一笔充值尚未结束", second.message);
        // The first recharge ends with code 1, not the refusal code 5, so a player leaving is told
        // apart from a refused call.
        assertEquals(1, first.code);
    }

    @Test
    public void aChannelTakesOnlyTheAmountsItAllows() throws Exception {
        start();
        // The stand-in's card channel 160 allows 10, 30, 50 and 100; the balance channel 0 any amount.
        assertFalse(OrderModel.create(new Order(20, "a1")).canUseCoupon("160"));
        assertTrue(OrderModel.create(new Order(30, "a2")).canUseCoupon("160"));
        assertTrue(OrderModel.create(new Order(20, "a3")).canUseCoupon("0"));

        // An order that may be paid in excess is raised to the next amount the channel allows.
        OrderModel excess = OrderModel.create(new Order(20, "a4").supportExcess(true));
        assertTrue(excess.canUseCoupon("160"));
        excess.setChannelId("160");
        // 20 with excess allowed on channel 160 is raised to 30, the smallest allowed amount at or
        // above it. getAssign reads that value after setChannelId.
        assertEquals(30, excess.getAssign());
        // 120 is above the largest allowed amount, 100, so there is nothing to raise it to and the
        // channel refuses.
        assertFalse(OrderModel.create(new Order(120, "a5").supportExcess(true)).canUseCoupon("160"));
    }

    @Test
    public void aCouponAppliesOnlyWhereItsTermsHold() throws Exception {
        start();
        // expire_time is in epoch seconds: later is one hour from now, and "old" uses 1, long
        // past.
        long later = System.currentTimeMillis() / 1000 + 3600;
        ExampleGame.server.state.payCoupons.put("1001", Arrays.asList(
                new JSONObject().put("id", "c5").put("quota", 5).put("min_recharge", 10).put("expire_time", later),
                new JSONObject().put("id", "c10").put("quota", 10).put("min_recharge", 50).put("expire_time", later),
                new JSONObject().put("id", "old").put("quota", 5).put("min_recharge", 10).put("expire_time", 1),
                new JSONObject().put("id", "c30").put("quota", 30).put("min_recharge", 10).put("expire_time", later)));
        // A one-element array lets the callback lambda set a flag that runUntil can poll.
        final boolean[] fetched = new boolean[1];
        RechargeManager.getInstance().getCouponProvider().fetchCoupons(30, r -> fetched[0] = r.success());
        ExampleGame.runUntil(() -> fetched[0], 5000);

        OrderModel order = OrderModel.create(new Order(30, "c1"));
        Coupon c5 = RechargeManager.getInstance().getCouponProvider().getCoupon("c5");
        // c5 holds: its minimum of 10 is at most 30, it has not expired, and its quota of 5 is
        // below the 30 paid.
        assertTrue(order.canApplyCoupon("126", c5));
        // Below its minimum, expired, or as large as the money: not applicable.
        assertFalse(order.canApplyCoupon("126", RechargeManager.getInstance().getCouponProvider().getCoupon("c10")));
        assertFalse(order.canApplyCoupon("126", RechargeManager.getInstance().getCouponProvider().getCoupon("old")));
        // Traced: c10 needs 50 against 30, "old" expired at second 1, and c30's quota equals the
        // order's 30.
        assertFalse(order.canApplyCoupon("126", RechargeManager.getInstance().getCouponProvider().getCoupon("c30")));
        // Card channels take the full amount: a plain order's coupon does not apply there.
        assertFalse(order.canApplyCoupon("160", c5));
    }

    @Test
    public void anInquiryReadsPaidUnpaidAndNotYetKnown() throws Exception {
        start();
        // The three replies differ only in upstat and order_stat. Only the unpaid reply carries a
        // msg.
        JSONObject unpaid = new JSONObject().put("stat", "success").put("upstat", 1).put("order_stat", "0").put("msg", "订单未支付");
        JSONObject paid = new JSONObject().put("stat", "success").put("upstat", 1).put("order_stat", "1");
        JSONObject unknown = new JSONObject().put("stat", "success").put("upstat", 0).put("order_stat", "0");
        // Channels 39 and 77 read the same replies alike: unpaid gives 3, paid gives 0, and upstat
        // 0 gives 2 whatever order_stat says.
        for (String channel : new String[]{"39", "77"}) {
            assertEquals(3, InquiryRuleFactory.createRule(channel).parseResult(unpaid).code());
            assertEquals(0, InquiryRuleFactory.createRule(channel).parseResult(paid).code());
            assertEquals(2, InquiryRuleFactory.createRule(channel).parseResult(unknown).code());
        }
        // Running out of tries: the app channels tell a timeout, the others still processing.
        assertEquals(1, InquiryRuleFactory.createRule("39").getPendingResult().code());
        assertEquals(2, InquiryRuleFactory.createRule("126").getPendingResult().code());
        // The balance channel fails at once on an error; a card channel keeps asking.
        JSONObject error = new JSONObject().put("stat", "error").put("msg", "订单不存在");
        // On stat "error", the balance rule returns code 3 and carries the reply's msg as its
        // message.
        AlResult<Void> balance = InquiryRuleFactory.createRule("0").parseResult(error);
        assertEquals(3, balance.code());
        assertEquals("订单不存在", balance.message());
        assertEquals(2, InquiryRuleFactory.createRule("160").parseResult(error).code());
    }
}

/*
 * Checks that OrderHistoryStore keeps an order only after the server's pay id is set, stores it
 * once however often it is added, and drops it once it is older than the lifetime passed as the
 * second constructor argument. Each new store opened on "7001" sees what the earlier one wrote, so
 * the steps must run in this order.
 */
package cn.m4399.operate.recharge.order.history;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.Order;
import cn.m4399.operate.OrderModel;
import cn.m4399.operate.recharge.RechargeManager;
import game.ExampleGame;

@RunWith(RobolectricTestRunner.class)
public class HistoryLifetimeTest {

    @Test
    public void anOrderIsKeptForThePayConfigsLifetimeOnly() throws Exception {
        ExampleGame.start();
        ExampleGame.runUntil(() -> RechargeManager.getInstance().getPayInfo() != null, 5000);
        OrderModel order = OrderModel.create(new Order(6, "kept"));
        order.setCurrency(RechargeManager.getInstance().getPayInfo().currency);
        order.setChannelId("126");

        OrderHistoryStore store = new OrderHistoryStore("7001", 48);
        store.add(order);
        // Without the server's pay id an order is not kept; with it, once.
        assertEquals(0, store.db.queryAll().length);
        order.setPayId("P1");
        store.add(order);
        store.add(order);
        assertEquals(1, store.db.queryAll().length);

        // Opened again within the lifetime the order is still there; past it, it is gone.
        assertEquals(1, new OrderHistoryStore("7001", 48).db.queryAll().length);
        assertEquals(1, new OrderHistoryStore("7001", 600).db.queryAll().length);
        // A 5 ms pause makes the stored order strictly older than the moment the lifetime-0 store
        // opens, so it counts as expired.
        Thread.sleep(5);
        assertEquals(0, new OrderHistoryStore("7001", 0).db.queryAll().length);
    }
}

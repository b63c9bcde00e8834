/*
 * Runs a recharge paid from the account balance through the host game, then checks the result
 * against the server, the UI and the delivery listener. It logs in, gives uid "1001" a balance of
 * 50, pays an order of 6 with the balance method, and opens the order history from the result
 * page. The one history row must carry the single order id held on the server. The result must be
 * success with code 0. The listener must have received that id once, and still only once after it
 * is set again.
 */
package cn.m4399.operate.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import cn.m4399.operate.Order;
import cn.m4399.operate.support.ResourceUtils;
import game.AccountExample;
import game.ExampleGame;
import game.HostGameActivity;
import game.RechargeExample;

@RunWith(RobolectricTestRunner.class)
public class BalanceRechargeTest {

    @Test
    public void aBalancePaysTheOrderWhichTheHistoryKeepsAndTheGameGetsOnce() throws Exception {
        HostGameActivity game = ExampleGame.start();
        AccountExample.logIn(game, "player1", "pass1234");
        ExampleGame.server.state.balances.put("1001", 50.0);
        RechargeExample.Delivery delivery = new RechargeExample.Delivery();
        // The listener is set before paying so that it receives the delivery; delivery.orders
        // records each order id handed over.
        RechargeManager.getInstance().setDeliveringGoodsListener(delivery);

        RechargeExample.Result result = new RechargeExample.Result();
        RechargeActivity page = RechargeExample.recharge(game, new Order(6, "balance-1"), result).get();
        RechargeExample.pay(page, "游币");
        // Paying finishes asynchronously, so runUntil polls until the result is shown or the 10000
        // limit passes.
        ExampleGame.runUntil(() -> RechargeExample.resultShown(page), 10000);

        // The result page's tool opens the order history, which lists the paid order.
        ArrayList<View> tools = new ArrayList<>();
        page.getWindow().getDecorView().findViewsWithText(tools, "订单", View.FIND_VIEWS_WITH_TEXT);
        tools.get(0).performClick();
        // The history list appears only after the click has been handled, so the test waits for
        // its view before reading the adapter.
        ExampleGame.runUntil(() -> page.findViewById(ResourceUtils.getIdByName("m4399_pay_history_list")) != null, 5000);
        ListView history = page.findViewById(ResourceUtils.getIdByName("m4399_pay_history_list"));
        assertEquals(1, history.getAdapter().getCount());
        // The server holds exactly one order at this point, so the first key is the paid order.
        String orderId = ExampleGame.server.state.orders.keySet().iterator().next();
        View row = history.getAdapter().getView(0, null, history);
        TextView pid = row.findViewById(ResourceUtils.getIdByName("m4399_pay_history_item_pid"));
        assertEquals(orderId, pid.getText().toString());
        page.onBackPressed();
        RechargeExample.leaveResult(page, result);

        assertTrue(result.success);
        assertEquals(0, result.code);
        // Worked number: the starting balance of 50.0 minus the order's 6 gives 44.0, compared
        // with zero tolerance.
        assertEquals(44.0, ExampleGame.server.state.balances.get("1001"), 0);
        assertEquals(1, delivery.orders.size());
        assertEquals(orderId, delivery.orders.get(0));

        // The queue made for the listener again (as at the next start) hands nothing over twice.
        RechargeManager.getInstance().setDeliveringGoodsListener(delivery);
        // A condition that is never true makes runUntil run the full 500 limit, giving any queued
        // delivery time to arrive before the count is checked again.
        ExampleGame.runUntil(() -> false, 500);
        assertEquals(1, delivery.orders.size());
    }
}

/*
 * Checks the pay channels of the recharge page against the test server: payments made in another
 * app, the cloud entry, prepaid cards, the web page, a missing WeChat and leaving the page. Tests
 * share one game from game(), and lastOrder takes the newest order id from the server, so each
 * check relies on its own order sorting last. Delivery checks set the delivering-goods listener
 * and count the orders it gets. An order must reach it once, even when the channel history queue
 * checks that order twice.
 */
package cn.m4399.operate.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.m4399.operate.OperateApi;
import cn.m4399.operate.Order;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.HtmlDialog;
import game.AccountExample;
import game.AntiExample;
import game.ExampleGame;
import game.HostGameActivity;
import game.RechargeExample;
import standin.PayEndpoints;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

    /**
     * Kept across tests while the Robolectric application stays the same.
     */
    private static HostGameActivity game;

    private static HostGameActivity game() throws Exception {
        // A game tied to another application is stale, so the game is started again, and the
        // player is logged in only when no one is.
        if (game == null || game.getApplication() != org.robolectric.RuntimeEnvironment.getApplication()) {
            game = ExampleGame.start();
            if (!cn.m4399.operate.OperateApi.isLoggedIn()) AccountExample.logIn(game, "player1", "pass1234");
        }
        return game;
    }

    private static String lastOrder() {
        String last = null;
        for (String id : ExampleGame.server.state.orders.keySet()) {
            // The largest id by string order counts as the last, which relies on ids sorting in
            // the order they were made.
            if (last == null || id.compareTo(last) > 0) last = id;
        }
        return last;
    }

    /** The user pays in the app the channel hands over to, or not, and comes back. */
    private static RechargeExample.Result payElsewhere(String mark, boolean paid) throws Exception {
        RechargeExample.Result result = new RechargeExample.Result();
        ActivityController<RechargeActivity> page = RechargeExample.recharge(game(), new Order(30, mark), result);
        RechargeExample.pay(page.get(), "快捷支付");
        // A wait on false always runs the full 1500 ms, giving the order time to be made before it
        // is marked.
        ExampleGame.runUntil(() -> false, 1500);
        if (paid) {
            // The payment in the other app is simulated by marking the newest order paid on the
            // server.
            PayEndpoints.markPaid(ExampleGame.server, lastOrder());
        }
        // Pausing and resuming the page is the return from the other app, and it makes the page
        // check the order with the server.
        page.pause().resume();
        RechargeExample.leaveResult(page.get(), result);
        return result;
    }

    /** The channel's web page, once the user is done, goes to the order's display address: unpaid, code 3. */
    private static void pageShowsItsUnpaidOrder(RechargeActivity page, RechargeExample.Result result) {
        ExampleGame.runUntil(() -> ShadowDialog.getLatestDialog() instanceof HtmlDialog, 5000);
        HtmlDialog dialog = (HtmlDialog) ShadowDialog.getLatestDialog();
        WebView web = dialog.webView.findViewById(ResourceUtils.getIdByName("m4399_native_webview"));
        // The display address carries the newest order id as porder; the page's client handling it
        // is what reports the order as unpaid.
        String display = ExampleGame.server.baseUrl() + "/sdk_pay_notify.php?ac=display&porder=" + lastOrder();
        // shouldOverrideUrlLoading returning true means the page's client took the display address
        // itself instead of loading it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, display));
        RechargeExample.leaveResult(page, result);
        assertFalse(result.success);
        assertEquals(3, result.code);
    }

    @Test
    public void anUnpaidOrderEndsUnpaid() throws Exception {
        RechargeExample.Result result = payElsewhere("quick-unpaid", false);
        assertFalse(result.success);
        assertEquals(3, result.code);
        assertEquals("订单未支付", result.message);
        assertFalse(ExampleGame.server.state.orders.get(lastOrder()).paid);
    }

    @Test
    public void anOrderTheTestMarksPaidEndsPaidAndIsDelivered() throws Exception {
        RechargeExample.Delivery delivery = new RechargeExample.Delivery();
        game();
        // The listener is set on the running manager before paying, so the paid order is delivered
        // to it.
        RechargeManager.getInstance().setDeliveringGoodsListener(delivery);
        RechargeExample.Result result = payElsewhere("quick-paid", true);
        assertTrue(result.success);
        assertEquals(0, result.code);
        ExampleGame.runUntil(() -> !delivery.orders.isEmpty(), 3000);
        assertEquals(lastOrder(), delivery.orders.get(0));
    }

    @Test
    public void anOrderPaidAfterThePlayerLeftIsDeliveredOnceAtTheNextStart() throws Exception {
        RechargeExample.Delivery delivery = new RechargeExample.Delivery();
        game();
        RechargeManager.getInstance().setDeliveringGoodsListener(delivery);
        // The player leaves with the order unpaid, code 3, and the payment lands afterwards.
        assertEquals(3, payElsewhere("quick-later", false).code);
        PayEndpoints.markPaid(ExampleGame.server, lastOrder());

        // The next start: the game starts again and sets its listener (here twice: one queue runs).
        ExampleGame.start();
        RechargeManager.getInstance().setDeliveringGoodsListener(delivery);
        RechargeManager.getInstance().setDeliveringGoodsListener(delivery);
        ExampleGame.runUntil(() -> !delivery.orders.isEmpty(), 5000);
        // A further second of waiting would catch a second delivery of the same order.
        ExampleGame.runUntil(() -> false, 1000);
        assertEquals(Collections.singletonList(lastOrder()), delivery.orders);
    }

    @Test
    public void anOrderTheRunningQueueChecksTwiceIsDeliveredOnce() throws Exception {
        RechargeExample.Delivery delivery = new RechargeExample.Delivery();
        game();
        RechargeManager.getInstance().setDeliveringGoodsListener(delivery);
        assertEquals(3, payElsewhere("quick-twice", false).code);
        PayEndpoints.markPaid(ExampleGame.server, lastOrder());

        // The running queue started again: two checks of the order are under way at once.
        RechargeManager.getInstance().getChannelHistory().start();
        // A second start while the first is still checking puts two checks of the same order in
        // flight.
        RechargeManager.getInstance().getChannelHistory().start();
        ExampleGame.runUntil(() -> !delivery.orders.isEmpty(), 5000);
        ExampleGame.runUntil(() -> false, 1000);
        // Exactly one entry shows that the two checks deliver once.
        assertEquals(Collections.singletonList(lastOrder()), delivery.orders);
    }

    @Test
    public void theCloudEntryPaysTheMapsOrderAndRefusesABadMap() throws Exception {
        game();
        // What the cloud host passes: the order, and the user and device the game runs for.
        Map<String, String> map = new HashMap<>();
        // Values go in as strings; money 30 becomes the order's integer money below.
        map.put("money", "30");
        map.put("mark", "cloud-1");
        map.put("state", OperateApi.getCurrentUser().getState());
        map.put("uid", OperateApi.getCurrentUser().getUid());
        map.put("server_id", OperateSession.getInstance().getUserModel().server);
        map.put("device", OperateSession.getInstance().getDeviceInfo());
        RechargeExample.Result result = new RechargeExample.Result();
        // The page is opened by the map-taking recharge, not by an Order, so the cloud path builds
        // the order from the map.
        RechargeActivity page = RechargeExample.recharge(game, () -> OperateApi.recharge(game, map, result), result).get();
        int orders = ExampleGame.server.state.orders.size();
        RechargeExample.pay(page, "快捷支付");
        // Comparing with the count before paying tells when the new order has been made.
        ExampleGame.runUntil(() -> ExampleGame.server.state.orders.size() > orders, 3000);
        PayEndpoints.Order order = ExampleGame.server.state.orders.get(lastOrder());
        assertEquals("cloud-1", order.mark);
        assertEquals(30, order.money);
        RechargeExample.back(page);
        ExampleGame.runUntil(() -> result.finished, 3000);

        // Money 0 is refused at once with code 5, and so is a device that is not JSON below.
        map.put("money", "0");
        RechargeExample.Result refused = new RechargeExample.Result();
        OperateApi.recharge(game, map, refused);
        assertEquals(5, refused.code);
        assertEquals("订单参数有误", refused.message);

        map.put("money", "30");
        // The money is restored first, so the refusal can only come from the device value.
        map.put("device", "not-json");
        RechargeExample.Result badDevice = new RechargeExample.Result();
        OperateApi.recharge(game, map, badDevice);
        assertEquals(5, badDevice.code);
        assertEquals("设备信息有误", badDevice.message);
    }

    @Test
    public void aCardOfTheWrongLengthIsRefusedAndAGoodOneEndsUnpaid() throws Exception {
        RechargeExample.Result result = new RechargeExample.Result();
        RechargeActivity page = RechargeExample.recharge(game(), new Order(30, "card"), result).get();
        RechargeExample.pay(page, "充值卡");
        ExampleGame.runUntil(() -> page.findViewById(ResourceUtils.getIdByName("m4399_pay_card_serial")) != null, 3000);
        // The card page, while the entry page it replaced may still be on screen.
        List<Fragment> pages = page.getSupportFragmentManager().getFragments();
        // The last fragment is the card page just added; an earlier one may be the entry page
        // still on screen.
        View card = pages.get(pages.size() - 1).getView();
        EditText serial = card.findViewById(ResourceUtils.getIdByName("m4399_pay_card_serial"));
        ((EditText) card.findViewById(ResourceUtils.getIdByName("m4399_pay_card_code"))).setText("1234567890123456");
        int orders = ExampleGame.server.state.orders.size();
        // The serial goes in as 15 digits, then 16. Only the short one gets the toast checked
        // below, and only the 16-digit one makes an order, giving one more order in all.
        for (String number : new String[]{"123456789012345", "1234567890123456"}) {
            serial.setText(number);
            card.findViewById(ResourceUtils.getIdByName("m4399_pay_tv_confirm")).performClick();
            // Each confirm opens a dialog that the test accepts with its positive button.
            ExampleGame.runUntil(() -> AntiExample.dialogWith("m4399_id_tv_positive") != null, 3000);
            AntiExample.view(AntiExample.dialogWith("m4399_id_tv_positive"), "m4399_id_tv_positive").performClick();
            // The page takes one confirm in two seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        assertEquals("充值卡卡号长度有误：卡号应为16位，密码应为16位", ShadowToast.getTextOfLatestToast());
        pageShowsItsUnpaidOrder(page, result);
        assertEquals(orders + 1, ExampleGame.server.state.orders.size());
    }

    @Test
    public void leavingThePayPageCancels() throws Exception {
        RechargeExample.Result result = new RechargeExample.Result();
        RechargeActivity page = RechargeExample.recharge(game(), new Order(30, "cancelled"), result).get();
        // Backing out before choosing a channel ends the pay with code 1.
        RechargeExample.back(page);
        ExampleGame.runUntil(() -> result.finished, 3000);
        assertFalse(result.success);
        assertEquals(1, result.code);
    }

    @Test
    public void weChatIsNotInstalledSoNoOrderIsMade() throws Exception {
        RechargeExample.Result result = new RechargeExample.Result();
        RechargeActivity page = RechargeExample.recharge(game(), new Order(30, "wechat"), result).get();
        int orders = ExampleGame.server.state.orders.size();
        RechargeExample.pay(page, "微信支付");
        // 300 ms is enough for the missing-app toast, and the unchanged order count shows no order
        // was requested.
        ExampleGame.runUntil(() -> false, 300);
        assertEquals(ResourceUtils.findString("m4399_pay_impl_wechat_error_not_installed"), ShadowToast.getTextOfLatestToast());
        assertEquals(orders, ExampleGame.server.state.orders.size());
        // Leaving the page ends the pay, so result.finished is set for the wait below.
        RechargeExample.back(page);
        ExampleGame.runUntil(() -> result.finished, 3000);
    }

    @Test
    public void theWebPageAsksTheServerWhetherTheOrderWasPaid() throws Exception {
        RechargeExample.Result result = new RechargeExample.Result();
        RechargeActivity page = RechargeExample.recharge(game(), new Order(30, "web"), result).get();
        RechargeExample.pay(page, "网银支付");
        pageShowsItsUnpaidOrder(page, result);

        // The page going to its failure display ends the pay as failed and closes the dialog.
        RechargeExample.Result failed = new RechargeExample.Result();
        RechargeActivity again = RechargeExample.recharge(game(), new Order(30, "web-failed"), failed).get();
        RechargeExample.pay(again, "网银支付");
        ExampleGame.runUntil(() -> ShadowDialog.getLatestDialog() instanceof HtmlDialog, 5000);
        HtmlDialog dialog = (HtmlDialog) ShadowDialog.getLatestDialog();
        WebView web = dialog.webView.findViewById(ResourceUtils.getIdByName("m4399_native_webview"));
        // Unlike the order display, the failure display address ends the pay as failed, with its
        // own message.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ExampleGame.server.baseUrl() + "/pay_info_display"));
        RechargeExample.leaveResult(again, failed);
        assertEquals(3, failed.code);
        assertEquals("支付失败", failed.message);
        // The page closes the dialog when it handles that address.
        assertFalse(dialog.isShowing());
    }
}

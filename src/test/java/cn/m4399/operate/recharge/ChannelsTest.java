package cn.m4399.operate.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.m4399.operate.Order;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.HtmlDialog;
import game.AccountExample;
import game.ExampleGame;
import game.HostGameActivity;
import game.RechargeExample;
import standin.PayEndpoints;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

    private static HostGameActivity game;

    private static HostGameActivity game() throws Exception {
        if (game == null || game.getApplication() != org.robolectric.RuntimeEnvironment.getApplication()) {
            game = ExampleGame.start();
            if (!cn.m4399.operate.OperateApi.isLoggedIn()) AccountExample.logIn(game, "player1", "pass1234");
        }
        return game;
    }

    private static String lastOrder() {
        String last = null;
        for (String id : ExampleGame.server.state.orders.keySet()) {
            if (last == null || id.compareTo(last) > 0) last = id;
        }
        return last;
    }

    /** The user pays in the app the channel hands over to, or not, and comes back. */
    private static RechargeExample.Result payElsewhere(String mark, boolean paid) throws Exception {
        RechargeExample.Result result = new RechargeExample.Result();
        ActivityController<RechargeActivity> page = RechargeExample.recharge(game(), new Order(30, mark), result);
        RechargeExample.pay(page.get(), "快捷支付");
        ExampleGame.runUntil(() -> false, 1500);
        if (paid) {
            PayEndpoints.markPaid(ExampleGame.server, lastOrder());
        }
        page.pause().resume();
        RechargeExample.leaveResult(page.get(), result);
        return result;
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
        RechargeManager.getInstance().setDeliveringGoodsListener(delivery);
        RechargeExample.Result result = payElsewhere("quick-paid", true);
        assertTrue(result.success);
        assertEquals(0, result.code);
        ExampleGame.runUntil(() -> !delivery.orders.isEmpty(), 3000);
        assertEquals(lastOrder(), delivery.orders.get(0));
    }

    @Test
    public void leavingThePayPageCancels() throws Exception {
        RechargeExample.Result result = new RechargeExample.Result();
        RechargeActivity page = RechargeExample.recharge(game(), new Order(30, "cancelled"), result).get();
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
        ExampleGame.runUntil(() -> false, 300);
        assertEquals(ResourceUtils.findString("m4399_pay_impl_wechat_error_not_installed"), ShadowToast.getTextOfLatestToast());
        assertEquals(orders, ExampleGame.server.state.orders.size());
        RechargeExample.back(page);
        ExampleGame.runUntil(() -> result.finished, 3000);
    }

    @Test
    public void theWebPageAsksTheServerWhetherTheOrderWasPaid() throws Exception {
        RechargeExample.Result result = new RechargeExample.Result();
        RechargeActivity page = RechargeExample.recharge(game(), new Order(30, "web"), result).get();
        RechargeExample.pay(page, "网银支付");
        ExampleGame.runUntil(() -> ShadowDialog.getLatestDialog() instanceof HtmlDialog, 5000);
        HtmlDialog dialog = (HtmlDialog) ShadowDialog.getLatestDialog();
        WebView web = dialog.webView.findViewById(ResourceUtils.getIdByName("m4399_native_webview"));
        // The page, once the user is done, goes to the order's display address.
        String display = ExampleGame.server.baseUrl() + "/sdk_pay_notify.php?ac=display&porder=" + lastOrder();
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, display));
        RechargeExample.leaveResult(page, result);
        assertFalse(result.success);
        assertEquals(3, result.code);
    }
}

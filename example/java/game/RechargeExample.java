package game;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.m4399.operate.OperateApi;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Order;
import cn.m4399.operate.SingleGame;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.status.PayStatusFragment;
import cn.m4399.operate.support.ResourceUtils;

/**
 * Paying as a game that keeps no server of its own does it: it sets the SDK's delivery listener,
 * starts a recharge for an order and plays the user on the pay page (picks a channel, confirms,
 * leaves the result page).
 */
public class RechargeExample {

    /** Prints what the SDK reports at the end of a recharge and keeps it. */
    public static class Result implements OperateCenter.OnRechargeFinishedListener {
        /**
         * finished is written last in onRechargeFinished, so once it reads true the other fields
         * hold this result.
         */
        public volatile boolean finished;
        public volatile boolean success;
        public volatile int code;
        public volatile String message;

        @Override
        public void onRechargeFinished(boolean success, int resultCode, String msg) {
            HostGameActivity.print("onRechargeFinished: success=" + success + ", code=" + resultCode + ", " + msg);
            this.success = success;
            code = resultCode;
            message = msg;
            finished = true;
        }
    }

    /** The game's delivery of paid orders: the order ids it was handed, in order. */
    public static class Delivery implements SingleGame.OnDeliveringGoodsListener {
        /**
         * A copy-on-write list, so it can be added to from the SDK's thread while the example
         * prints it.
         */
        public final List<String> orders = new CopyOnWriteArrayList<>();

        @Override
        public void onDeliveringGoods(String orderId, String mark, int money) {
            HostGameActivity.print("onDeliveringGoods: " + orderId + ", mark " + mark + ", " + money + " yuan");
            orders.add(orderId);
        }
    }

    /**
     * Starts a recharge of the order. Returns the pay page once it opened, or null when the SDK
     * answered the game first (a refused order).
     */
    public static ActivityController<RechargeActivity> recharge(HostGameActivity game, Order order, Result result) {
        return recharge(game, () -> RechargeManager.getInstance().recharge(game, order, result), result);
    }

    /** As above, for the game's call of either entry (the order, or the cloud entry's map). */
    public static ActivityController<RechargeActivity> recharge(HostGameActivity game, Runnable call, Result result) {
        // getNextStartedActivity removes each intent it returns, so this empties the queue, and
        // the intent read after the call belongs to this recharge.
        while (shadowOf(game).getNextStartedActivity() != null) {
            // Pages the game opened before are not this recharge's.
        }
        call.run();
        // Waits up to 10000 ms until the SDK either reported a result or started a page; peek
        // leaves the intent in the queue for the next line.
        ExampleGame.runUntil(() -> result.finished || shadowOf(game).peekNextStartedActivity() != null, 10000);
        Intent next = shadowOf(game).getNextStartedActivity();
        // A result with no page, or any page other than RechargeActivity, counts as no pay page.
        if (next == null || !RechargeActivity.class.getName().equals(next.getComponent().getClassName())) {
            return null;
        }
        // The pay page checks that it is the task's top activity before it takes a result.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(game, RechargeActivity.class);
        // The task list holds this one task, with the pay page on top.
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        ActivityController<RechargeActivity> page = Robolectric.buildActivity(RechargeActivity.class, next).setup();
        // The condition never holds, so this runs the full 300 ms to let the page load.
        ExampleGame.runUntil(() -> false, 300);
        return page;
    }

    /** Picks the channel named so among the page's chips and confirms the order. */
    public static void pay(RechargeActivity page, String channel) {
        ViewGroup chips = page.findViewById(ResourceUtils.getIdByName("m4399_pay_chip_group"));
        boolean picked = false;
        for (int i = 0; i < chips.getChildCount(); i++) {
            TextView name = chips.getChildAt(i).findViewById(ResourceUtils.getIdByName("m4399_pay_chip_name"));
            // contentEquals compares against the view's CharSequence; every chip with that name is
            // clicked, not only the first.
            if (name != null && channel.contentEquals(name.getText())) {
                chips.getChildAt(i).performClick();
                picked = true;
            }
        }
        if (!picked) {
            // Not among the chips: the last chip opens the list of the other channels.
            chips.getChildAt(chips.getChildCount() - 1).performClick();
            ExampleGame.runUntil(() -> false, 200);
            // The list of other channels is read from the newest dialog, which that click opened.
            ListView list = ShadowDialog.getLatestDialog().findViewById(ResourceUtils.getIdByName("m4399_pay_channel_rank_list"));
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // A null convertView builds a fresh row, whose name is then compared.
                View row = list.getAdapter().getView(i, null, list);
                TextView name = row.findViewById(ResourceUtils.getIdByName("m4399_pay_channel_name"));
                if (channel.contentEquals(name.getText())) {
                    list.performItemClick(row, i, i);
                }
            }
        }
        // Lets the picked channel settle for 200 ms before confirming.
        ExampleGame.runUntil(() -> false, 200);
        page.findViewById(ResourceUtils.getIdByName("m4399_pay_tv_confirm")).performClick();
    }

    /**
     * The user's back key on the pay page. The page is not its task's root, so Android finishes it
     * (Robolectric's back goes through an exit transition that never ends).
     */
    public static void back(RechargeActivity page) {
        page.finish();
    }

    /** Runs until the result page shows, then leaves it as the user does. */
    public static void leaveResult(RechargeActivity page, Result result) {
        // Waits up to 15000 ms for the result page, then up to 5000 ms for the listener after
        // leaving it.
        ExampleGame.runUntil(() -> resultShown(page), 15000);
        page.onBackPressed();
        ExampleGame.runUntil(() -> result.finished, 5000);
    }

    public static boolean resultShown(RechargeActivity page) {
        // True only while a PayStatusFragment is visible; a hidden one does not count.
        for (Fragment fragment : page.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PayStatusFragment && fragment.isVisible()) {
                return true;
            }
        }
        return false;
    }

    /** The example's run: a refused order, one paid from the balance, one left unpaid. */
    static void play(HostGameActivity game) throws Exception {
        // Logs in first, so the recharges have a current user whose uid keys the balance below.
        AccountExample.logIn(game, "player1", "pass1234");
        Delivery delivery = new Delivery();
        RechargeManager.getInstance().setDeliveringGoodsListener(delivery);

        Result refused = new Result();
        // This order is expected to be refused, so no page opens and the null return is ignored.
        recharge(game, new Order(60000, "demo-refused"), refused);

        // The stand-in holds the balance the player topped up before.
        ExampleGame.server.state.balances.put(OperateApi.getCurrentUser().getUid(), 100.0);
        Result byBalance = new Result();
        // The time in the mark makes each run's order differ from those of earlier runs.
        RechargeActivity page = recharge(game, new Order(6, "demo-" + System.currentTimeMillis()), byBalance).get();
        pay(page, "游币");
        leaveResult(page, byBalance);
        HostGameActivity.print("delivered: " + delivery.orders + ", orders on the stand-in: " + ExampleGame.server.state.orders.keySet());

        Result unpaid = new Result();
        ActivityController<RechargeActivity> quick = recharge(game, new Order(30, "demo-quick-" + System.currentTimeMillis()), unpaid);
        pay(quick.get(), "快捷支付");
        // The user leaves for the app that pays and comes back without paying.
        ExampleGame.runUntil(() -> false, 1500);
        // Pause then resume acts out the return from the paying app, after which the page shows
        // its result.
        quick.pause().resume();
        leaveResult(quick.get(), unpaid);
    }
}

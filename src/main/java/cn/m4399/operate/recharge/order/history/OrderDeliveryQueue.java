/*
 * Hands paid orders to the game's listener, using the order history's deliverState to skip pay ids
 * already handed out. start turns the queue on and sweeps every stored record, and add feeds each
 * new order through the same deliverWhenPaid check. A paid record is delivered at once. A record
 * in status 2 or 3 whose channel has an inquiry rule is first asked about at the pay server, and
 * when the rule reads a 0 code it is marked paid and checked again. stop only clears running,
 * which makes later calls and pending answers do nothing.
 */
package cn.m4399.operate.recharge.order.history;

import cn.m4399.operate.ExchangeResponse;
import cn.m4399.operate.OrderModel;
import cn.m4399.operate.SingleGame;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.inquire.InquiryRule;
import cn.m4399.operate.recharge.inquire.InquiryRuleFactory;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.Locale;

/**
 * Hands the user's paid orders to the game, each once: those paid now, and on start those the
 * history still holds undelivered, asking the server first about any still pending.
 */
public class OrderDeliveryQueue {
    private final SingleGame.OnDeliveringGoodsListener listener;
    /**
     * false until start; while false nothing is delivered or asked about, so orders added before
     * start are picked up only by start's sweep, if the history holds them.
     */
    private boolean running;

    public OrderDeliveryQueue(SingleGame.OnDeliveringGoodsListener listener) {
        this.listener = listener;
    }

    public void start() {
        running = true;
        OrderHistoryStore history = RechargeManager.getInstance().getOrderHistory();
        if (history != null) {
            // Every stored record goes through the same checks, so ones already delivered are
            // skipped.
            for (OrderRecord record : history.db.queryAll()) {
                deliverWhenPaid(record.payId);
            }
        }
    }

    public void stop() {
        running = false;
    }

    public void add(OrderModel order) {
        deliverWhenPaid(order.getPayIdValue());
    }

    private void deliverWhenPaid(final String payId) {
        final OrderHistoryStore history = RechargeManager.getInstance().getOrderHistory();
        final OrderRecord record = history == null ? null : history.find(payId);
        // Stops for a stopped queue, an unknown pay id, or an order whose deliverState is not 0.
        if (!running || record == null || record.deliverState != 0) {
            return;
        }
        // Status 0 counts as paid and is delivered at once.
        if (record.status == 0) {
            deliver(history, record);
            return;
        }
        final InquiryRule rule = InquiryRuleFactory.createRule(record.channelId);
        // Only statuses 2 and 3 are asked about, and only for channels with a rule; any other
        // status is left as it is.
        if (record.status != 2 && record.status != 3 || rule == null) {
            return;
        }
        String url = String.format(Locale.US, "%s?ac=display&porder=%s",
                "https://pay.operator.example/sdk_pay_notify.php", payId);
        NetworkRequest.get().setUrl(url).executeAsync(ExchangeResponse.class, new ResultCallback<ExchangeResponse>() {
            @Override
            public void onResult(AlResult<ExchangeResponse> result) {
                // The record is read again because it may have been delivered or removed while the
                // request ran.
                OrderRecord current = history.find(payId);
                if (running && current != null && current.deliverState == 0
                        && result.success() && rule.parseResult(result.data().getData()).code() == 0) {
                    // Stores status 0 with deliverState 0, then runs the checks again, which now
                    // take the status-0 path and deliver.
                    history.db.updateStatus(payId, 0, 0);
                    deliverWhenPaid(payId);
                }
            }
        });
    }

    private void deliver(OrderHistoryStore history, OrderRecord record) {
        // deliverState is written before the listener runs, so a later check for this pay id, even
        // one the listener triggers, finds it delivered and stops.
        record.deliverState = 1;
        history.db.updateStatus(record.payId, record.status, record.deliverState);
        Logger.debugFormat("Deliver goods of %s", record);
        listener.onDeliveringGoods(record.payId, record.mark, record.money);
        OrderNotifier.deliver(record);
    }
}

/*
 * Per-user order history on top of OrderDatabase, with one database file per uid and records keyed
 * by pay id: submitted orders are added, status changes are written back with their delivery state
 * kept, and cancelled ones are deleted.
 */
package cn.m4399.operate.recharge.order.history;

import android.text.TextUtils;

import cn.m4399.operate.OrderModel;

/**
 * The orders of one user, kept on the device for the pay config's order lifetime (hours).
 */
public class OrderHistoryStore {
    /**
     * Package-visible so OrderDeliveryQueue can query and update it directly.
     */
    final OrderDatabase db;

    public OrderHistoryStore(String uid, int lifetimeHours) {
        // Hours become milliseconds in long arithmetic, so 24 hours gives 86,400,000 and a large
        // hour count cannot overflow int.
        db = new OrderDatabase("m4399_pay_orders_" + uid + ".db", "orders", lifetimeHours * 3600L * 1000L);
    }

    /**
     * Adds a submitted order; an order the server gave no pay id yet is not kept, and one already
     * kept stays as it is.
     */
    public void add(OrderModel order) {
        if (!TextUtils.isEmpty(order.getPayIdValue())) {
            db.insert(OrderRecord.from(order));
        }
    }

    /**
     * Stores the order's current payment status, keeping whether its goods were delivered.
     */
    public void markState(OrderModel order) {
        // An order not in the history is ignored.
        OrderRecord record = find(order.getPayIdValue());
        if (record != null) {
            db.updateStatus(record.payId, order.getStatus(), record.deliverState);
        }
    }

    /**
     * Drops a cancelled order.
     */
    public void changeMark(String payId) {
        db.delete(payId);
    }

    OrderRecord find(String payId) {
        // A linear scan over all records; the first with an equal pay id wins, and null is
        // returned when none matches.
        for (OrderRecord record : db.queryAll()) {
            if (record.payId.equals(payId)) return record;
        }
        return null;
    }
}

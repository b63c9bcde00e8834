/*
 * Holds one stored order in flat fields that mirror the order table's columns. from() snapshots a
 * new order together with the signed-in user, game name and game union current at that moment.
 * fromCursor() rebuilds a record from a query row by column name, and toRowValues() lists the
 * values in the table's column order. Those three must cover the same fields, and HistoryFragment
 * reads the records for display.
 */
package cn.m4399.operate.recharge.order.history;

import android.database.Cursor;
import android.support.annotation.NonNull;

import cn.m4399.operate.OrderModel;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.coupon.Coupon;

/**
 * One row of the order table: an order of the user, its payment status and whether its goods were
 * delivered (deliverState 1).
 */
class OrderRecord {
    String userId;
    String userName;
    String serverId;
    String gameName;
    String gameUnion;
    /**
     * Set from OrderModel.getAssign(); the history list shows payable, not this value.
     */
    int money;
    /**
     * The value of the order's discounted price; the history list puts spaces around each '+' in
     * it.
     */
    String commodity;
    String mark;
    String passThrough;
    /**
     * Holds 1 or 0 rather than a boolean, so it fits an integer column.
     */
    int supportExcess;
    String channelId;
    int payable;
    String payId;
    String couponId;
    String couponName;
    int couponAmount;
    /**
     * Epoch milliseconds, as the history list formats them; toRowValues writes the value as text
     * and fromCursor reads it back with getLong.
     */
    long createAt;
    int status;
    /**
     * from() never sets this field, so a newly made record holds 0; only fromCursor reads a stored
     * value into it.
     */
    int deliverState;

    /**
     * Reads the session's current user model and config and the recharge manager's pay info, so
     * these must be loaded when an order is recorded; a null user model throws at the first field.
     */
    static OrderRecord from(OrderModel order) {
        OrderRecord record = new OrderRecord();
        UserModel user = OperateSession.getInstance().getUserModel();
        record.userId = user.uid;
        record.userName = user.name;
        record.serverId = user.server;
        record.gameName = OperateSession.getInstance().getConfig().basic.gameName;
        record.gameUnion = RechargeManager.getInstance().getPayInfo().gameUnion;
        record.money = order.getAssign();
        record.commodity = order.getDiscountedPrice().getValue();
        record.mark = order.origin.mark();
        record.passThrough = order.origin.passthrough();
        record.supportExcess = order.origin.supportExcess() ? 1 : 0;
        record.channelId = order.getChannelId();
        record.payable = order.getPayable();
        record.payId = order.getPayIdValue();
        // Without a coupon, the three coupon fields become empty strings and 0 rather than null.
        Coupon coupon = order.hasCoupon() ? order.getCoupon() : null;
        record.couponId = coupon == null ? "" : coupon.id;
        record.couponName = coupon == null ? "" : coupon.iconTitle;
        record.couponAmount = coupon == null ? 0 : coupon.quota;
        record.createAt = order.getCreateAt();
        record.status = order.getStatus();
        return record;
    }

    /**
     * Looks each column up by name, so the column order of the query does not matter; a column
     * missing from the query makes getColumnIndex return -1. It reads the current row only and
     * does not move the cursor.
     */
    static OrderRecord fromCursor(Cursor cursor) {
        OrderRecord record = new OrderRecord();
        record.userId = cursor.getString(cursor.getColumnIndex(OrderColumns.userIdColumn));
        record.userName = cursor.getString(cursor.getColumnIndex(OrderColumns.userNameColumn));
        record.serverId = cursor.getString(cursor.getColumnIndex(OrderColumns.serverIdColumn));
        record.gameName = cursor.getString(cursor.getColumnIndex(OrderColumns.gameNameColumn));
        record.gameUnion = cursor.getString(cursor.getColumnIndex(OrderColumns.gameUnionColumn));
        record.money = cursor.getInt(cursor.getColumnIndex(OrderColumns.moneyColumn));
        record.commodity = cursor.getString(cursor.getColumnIndex(OrderColumns.commodityColumn));
        record.mark = cursor.getString(cursor.getColumnIndex(OrderColumns.markColumn));
        record.passThrough = cursor.getString(cursor.getColumnIndex(OrderColumns.passThroughColumn));
        record.supportExcess = cursor.getInt(cursor.getColumnIndex(OrderColumns.supportExcessColumn));
        record.channelId = cursor.getString(cursor.getColumnIndex(OrderColumns.channelIdColumn));
        record.payable = cursor.getInt(cursor.getColumnIndex(OrderColumns.payableColumn));
        record.payId = cursor.getString(cursor.getColumnIndex(OrderColumns.payIdColumn));
        record.couponId = cursor.getString(cursor.getColumnIndex(OrderColumns.couponIdColumn));
        record.couponName = cursor.getString(cursor.getColumnIndex(OrderColumns.couponNameColumn));
        record.couponAmount = cursor.getInt(cursor.getColumnIndex(OrderColumns.couponAmountColumn));
        record.createAt = cursor.getLong(cursor.getColumnIndex(OrderColumns.createAtColumn));
        record.status = cursor.getInt(cursor.getColumnIndex(OrderColumns.statusColumn));
        record.deliverState = cursor.getInt(cursor.getColumnIndex(OrderColumns.deliverStateColumn));
        return record;
    }

    /**
     * The values in the order the table's columns were created.
     */
    Object[] toRowValues() {
        // Nineteen values, one per field; createAt is the only one turned into a String. A new
        // field must be added here and in fromCursor, at its matching column position.
        return new Object[]{userId, userName, serverId, gameName, gameUnion, money, commodity, mark,
                passThrough, supportExcess, channelId, payable, payId, couponId, couponName,
                couponAmount, String.valueOf(createAt), status, deliverState};
    }

    @NonNull
    @Override
    public String toString() {
        // Leaves out the user, game and coupon fields, and logs just enough to identify the order
        // and its payment and delivery state.
        return "OrderRecord{payId='" + payId + "', mark='" + mark + "', money=" + money
                + ", channelId='" + channelId + "', status=" + status + ", deliverState=" + deliverState + '}';
    }
}

/*
 * Holds the column names of the local order table; the database class builds its CREATE TABLE
 * statement, its filters, its ordering and its updates from them, so renaming one here changes the
 * schema and every query.
 */
package cn.m4399.operate.recharge.order.history;

import android.provider.BaseColumns;

final class OrderColumns implements BaseColumns {
    /**
     * The insert statement names no columns, so its values follow the CREATE TABLE order, where
     * payable comes before payId, not the order listed here.
     */
    static final String
            userIdColumn = "userId",
            userNameColumn = "userName",
            serverIdColumn = "serverId",
            gameNameColumn = "gameName",
            gameUnionColumn = "gameUnion",
            moneyColumn = "money",
            commodityColumn = "commodity",
            markColumn = "mark",
            passThroughColumn = "passThrough",
            supportExcessColumn = "supportExcess",
            channelIdColumn = "channelId",
            payIdColumn = "payId",
            payableColumn = "payable",
            couponIdColumn = "couponId",
            couponNameColumn = "couponName",
            couponAmountColumn = "couponAmount",
            // Creation time, stored as a string.
            createAtColumn = "createAt",
            statusColumn = "status",
            deliverStateColumn = "deliverState";
}

/*
 * Stores order records in a private SQLite file, one row per payId. The constructor creates the
 * file, then either creates the table or purges rows older than the expiry window. The outcome
 * sets initialized; when it is false, every insert, delete and update does nothing and every query
 * returns an empty array. Each operation opens its own connection through openForRead or
 * openForWrite, works on it, and closes it. All queries go through queryModels, which puts a
 * filter and a newest-first ordering after a fixed SELECT.
 */
package cn.m4399.operate.recharge.order.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.OperateSdk;

class OrderDatabase {
    private final File dbFile;
    private final String tableName;
    /**
     * Age limit in milliseconds. Rows whose createAt is below now minus this value are removed
     * once, when the table is prepared.
     */
    private final long expireMillis;
    /**
     * Set once in the constructor from prepareTable's result, and also false when prepareTable
     * throws.
     */
    private final boolean initialized;
    private final String insertSql;
    private final String selectSql;
    private final String orderSql;

    /**
     * Fair lock, so waiting threads acquire it in arrival order. Both locks are held only while a
     * connection is being opened and are released before it is used.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();

    /**
     * Throws SQLException when the file cannot be created. A failure while preparing the table is
     * only logged, which leaves the object in place but inert.
     */
    OrderDatabase(String name, String table, long expire) {
        dbFile = createDbFile(name);
        if (dbFile == null) {
            throw new SQLException("Create database failed!");
        }
        tableName = table;
        expireMillis = expire;

        // Nineteen placeholders, one per column, and no column list, so toRowValues must return
        // values in CREATE TABLE order. OR IGNORE means a second insert with an existing payId
        // leaves the stored row as it was.
        insertSql = "" +
                "INSERT OR IGNORE INTO " +
                table + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        selectSql = "SELECT * FROM " + table;
        // createAt is a VARCHAR column, so this ordering compares strings, not numbers.
        orderSql = "ORDER BY " + OrderColumns.createAtColumn + " DESC";

        boolean prepared;
        try {
            prepared = prepareTable();
        } catch (SQLException ex) {
            prepared = false;
            Logger.debug("Init database error: " + ex.getMessage());
        }
        initialized = prepared;
    }

    private boolean prepareTable() throws SQLException {
        SQLiteDatabase orderDb = openForWrite();
        // A missing, closed or read-only connection counts as failure and leaves initialized
        // false.
        if (orderDb == null || !orderDb.isOpen() || orderDb.isReadOnly()) {
            return false;
        }

        // Looks in sqlite_master for a table with this name; the name is concatenated into the SQL
        // text.
        Cursor cursor = orderDb.rawQuery("SELECT DISTINCT tbl_name from sqlite_master " +
                        "WHERE tbl_name = '" + tableName +
                        "'",
                null);

        String sql = createTableSql();
        if (cursor == null) {
            orderDb.execSQL(sql);
        } else {
            // When the table exists, expired rows are purged instead of creating it. For example,
            // with expire 86400000 and a current time of 1700000000000, rows whose createAt is
            // below 1699913600000 are deleted.
            if (cursor.getCount() > 0) {
                String expiredTime = String.valueOf(System.currentTimeMillis() - expireMillis);
                int count = orderDb.delete(tableName, OrderColumns.createAtColumn + "<?",
                        new String[]{expiredTime});
                Logger.errorFormat("Remove %s expired items", count);
            } else {
                orderDb.execSQL(sql);
            }
            cursor.close();
        }
        orderDb.close();
        return true;
    }

    /**
     * The column order here is the order the positional insert fills, and payId is the primary key
     * that makes OR IGNORE skip duplicates.
     */
    private String createTableSql() {
        return new StringBuilder()
                // Table name
                .append("CREATE TABLE ")
                .append(tableName)
                // Column :: user ID
                .append(" ("
                        + OrderColumns.userIdColumn).append(" VARCHAR(32)")
                // Column :: user name
                .append(", ")
                .append(OrderColumns.userNameColumn).append(" VARCHAR(64)")
                // Column :: server ID
                .append(", ")
                .append(OrderColumns.serverIdColumn).append(" VARCHAR(8)")
                // Column :: game
                .append(", ")
                .append(OrderColumns.gameNameColumn).append(" VARCHAR")
                // Column :: union
                .append(", ")
                .append(OrderColumns.gameUnionColumn).append(" VARCHAR(16)")
                // Column :: money
                .append(", ")
                .append(OrderColumns.moneyColumn).append(" INTEGER")
                // Column :: commodity
                .append(", ")
                .append(OrderColumns.commodityColumn).append(" VARCHAR")
                // Column :: mark
                .append(", ")
                .append(OrderColumns.markColumn).append(" VARCHAR(32)")
                // Column :: pass-through
                .append(", ")
                .append(OrderColumns.passThroughColumn).append(" VARCHAR")
                // Column :: support excess
                .append(", ")
                .append(OrderColumns.supportExcessColumn).append(" INTEGER")
                // Column :: channel
                .append(", ")
                .append(OrderColumns.channelIdColumn).append(" VARCHAR(8)")
                // Column :: payable amount
                .append(", ")
                .append(OrderColumns.payableColumn).append(" INTEGER")
                // Column :: pay id
                .append(", ")
                .append(OrderColumns.payIdColumn).append(" VARCHAR(32) PRIMARY KEY")
                // Column :: coupon id
                .append(", ")
                .append(OrderColumns.couponIdColumn).append(" VARCHAR")
                // Column :: coupon name
                .append(", ")
                .append(OrderColumns.couponNameColumn).append(" VARCHAR")
                // Column :: coupon amount
                .append(", ")
                .append(OrderColumns.couponAmountColumn).append(" INTEGER")
                // Column :: create at
                .append(", ")
                .append(OrderColumns.createAtColumn).append(" VARCHAR(64)")
                // Column :: payment status
                .append(", ")
                .append(OrderColumns.statusColumn).append(" INTEGER")
                // Column :: delivered status
                .append(", ")
                .append(OrderColumns.deliverStateColumn).append(" INTEGER")
                .append(")")
                .toString();
    }

    /**
     * Returns an empty array when the object is not initialized or the connection does not open.
     * Otherwise the array is sized from the cursor's row count and filled row by row in descending
     * createAt order. An empty args array is passed as null, which only works because such filters
     * carry no placeholders.
     */
    private OrderRecord[] queryModels(String filter, String... args) {
        OrderRecord[] models = new OrderRecord[0];

        SQLiteDatabase db = openForRead();
        if (!initialized || db == null || !db.isOpen()) {
            return models;
        }

        // With an empty filter the statement selects every row, with only the ordering applied.
        Cursor cursor = db.rawQuery(selectSql + " " + filter + " " + orderSql, args.length > 0 ? args : null);
        Logger.errorFormat("Query Model: %s", selectSql + " " + filter + " " + orderSql);
        if (cursor != null) {
            models = new OrderRecord[cursor.getCount()];
            for (int idx = 0; cursor.moveToNext(); idx++) {
                models[idx] = OrderRecord.fromCursor(cursor);
            }
            cursor.close();
        }

        db.close();
        return models;
    }

    /**
     * Resolves the file under the app's private databases directory and creates the directory and
     * an empty file if they are absent. Returns null on any failure, which makes the constructor
     * throw.
     */
    private File createDbFile(String name) {
        File dbPath = OperateSdk.getAppContext().getDir("databases", Context.MODE_PRIVATE);
        if (!dbPath.exists()) {
            if (!dbPath.mkdirs()) {
                return null;
            }
        }
        File dbFile = new File(dbPath.getAbsoluteFile() + File.separator + name);
        if (!dbFile.exists()) {
            boolean created;
            try {
                created = dbFile.createNewFile();
            } catch (IOException ex) {
                Logger.debug(ex.getMessage());
                return null;
            }
            if (!created) {
                return null;
            }
        }
        return dbFile;
    }

    /**
     * Opens a fresh connection on every call under the read lock. It returns null and logs when
     * opening throws, and callers must close what they receive.
     */
    private SQLiteDatabase openForRead() {
        SQLiteDatabase instance;

        readLock.lock();
        try {
            instance = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        } catch (SQLException sqlx) {
            sqlx.printStackTrace();
            instance = null;
            Logger.forceErrorFormat("Open database error: %s", sqlx.getMessage());
        } finally {
            readLock.unlock();
        }
        return instance;
    }

    /**
     * Same as openForRead but under the write lock, which excludes concurrent opens for both
     * reading and writing while it is held.
     */
    private SQLiteDatabase openForWrite() {
        SQLiteDatabase instance;

        writeLock.lock();
        try {
            instance = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        } catch (SQLException sqlx) {
            sqlx.printStackTrace();
            instance = null;
            Logger.forceErrorFormat("Open database error: %s", sqlx.getMessage());
        } finally {
            writeLock.unlock();
        }
        return instance;
    }

    /**
     * Adds one row in a transaction. An SQLException is printed, and the transaction rolls back
     * because setTransactionSuccessful is skipped.
     */
    void insert(OrderRecord record) {
        SQLiteDatabase db = openForWrite();
        if (!initialized || db == null || !db.isOpen()) {
            return;
        }

        db.beginTransaction();
        try {
            db.execSQL(insertSql, record.toRowValues());
            Logger.debugFormat("Add a new OrderDbModel %s in %s: ", record, tableName);
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Removes the row whose payId equals devId; when no row matches, the table is left unchanged.
     */
    void delete(String devId) {
        SQLiteDatabase db = openForWrite();
        if (!initialized || db == null || !db.isOpen()) {
            return;
        }

        db.beginTransaction();
        try {
            Logger.debug("Delete an OrderDbModel: " + devId);
            db.delete(tableName, OrderColumns.payIdColumn + "=?", new String[]{devId});
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    OrderRecord[] queryAll() {
        return queryModels("");
    }

    /**
     * Selects rows whose status is 2 or 3.
     */
    OrderRecord[] queryPending() {
        String filter = "WHERE (" +
                OrderColumns.statusColumn + "=2 OR " +
                OrderColumns.statusColumn + "=3" +
                ")";
        return queryModels(filter);
    }

    /**
     * Selects rows whose status is 2 or 0.
     */
    OrderRecord[] queryActive() {
        String filter = "WHERE (" +
                OrderColumns.statusColumn + "=2 OR " +
                OrderColumns.statusColumn + "=0" +
                ")";
        return queryModels(filter);
    }

    OrderRecord[] queryByMark(String mark) {
        // The mark is bound as an argument instead of being concatenated into the SQL.
        String filter = "WHERE " + OrderColumns.markColumn + "=?";
        // String.valueOf turns a null mark into the text "null", so it then matches only that
        // stored text, never SQL NULL.
        return queryModels(filter, String.valueOf(mark));
    }

    OrderRecord[] queryByStatus(int status) {
        // The status is concatenated into the SQL text; as an int it can only become a numeric
        // literal.
        String filter = "WHERE " + OrderColumns.statusColumn + "=" + status;
        return queryModels(filter);
    }

    /**
     * Sets status and deliverState on the row whose payId equals devId, inside a transaction that
     * rolls back on SQLException.
     */
    void updateStatus(String devId, int status, int deliverState) {
        SQLiteDatabase db = openForWrite();
        if (!initialized || db == null || !db.isOpen()) {
            return;
        }

        final ContentValues cv = new ContentValues();
        cv.put(OrderColumns.statusColumn, status);
        cv.put(OrderColumns.deliverStateColumn, deliverState);

        db.beginTransaction();
        try {
            Logger.errorFormat("Update OrderDbModel in %s: %s, %s", tableName, devId, status);
            db.update(tableName, cv, OrderColumns.payIdColumn + "=?", new String[]{devId});
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.close();
    }
}

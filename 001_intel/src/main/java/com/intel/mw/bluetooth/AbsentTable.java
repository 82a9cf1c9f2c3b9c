package com.intel.mw.bluetooth;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.intel.stc.utility.StcLog;

/**
 * Class to handle absent table create operations: the devices that were missed, with
 * their absent history and the number of iterations they still wait before a connection.
 */
public class AbsentTable {

    private static final String LOG = "STCSDK";
    public static final String id = "id";
    /**
     * The create statement makes this column unique and not null. That is why addNewDevice returns
     * -1 for a repeated MAC.
     */
    public static final String device_mac = "device_mac";
    public static final String history = "history";
    public static final String no_of_attempts = "no_of_attempts";
    public static final String tableName = "absent";
    /**
     * Database creation SQL statement
     */
    private static final String TABLE_CREATE = "create table " + tableName +
            " (" + id + " integer primary key autoincrement, "
            + device_mac + " text unique not null, "
            + history + " double not null, "
            + no_of_attempts + " integer not null);";
    /**
     * column names
     */
    public static final String[] columns = new String[]{id, device_mac, history, no_of_attempts};

    /**
     * column indices, in the order of the columns array
     */
    public enum columnIndex {
        /**
         * The declaration order must match the columns array, because getVal returns the ordinal
         * as the cursor column index. For example, history is 2.
         */
        id, device_mac, history, no_of_attempts;

        public int getVal() {
            return ordinal();
        }
    }

    /**
     * create table
     */
    public static void onCreate(SQLiteDatabase database) {
        StcLog.info(LOG, "AbsentTable", "onCreate TABLE_CREATE = " + TABLE_CREATE);
        // A failure is logged and swallowed, so the helper's onCreate still finishes even when
        // this table was not made.
        try {
            database.execSQL(TABLE_CREATE);
        } catch (SQLException e) {
            StcLog.error(LOG, "AbsentTable", "onCreate, failed", e);
        }
    }
}

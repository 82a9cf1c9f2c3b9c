/*
 * Defines the schema of the present table, one row per device address holding a history value, and
 * the create and upgrade steps run on an SQLiteDatabase. PresentDbAdapter and STCPredictor project
 * every query through the columns array and read results through the columnIndex positions, so the
 * two must list the columns in the same order.
 */
package com.intel.mw.bluetooth;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.intel.stc.utility.StcLog;

/**
 * Class to handle present table create, upgrade operations
 */
public class PresentTable {

    private static final String LOG = "STCSDK";
    public static final String id = "id";
    public static final String device_mac = "device_mac";
    public static final String history = "history";
    public static final String tableName = "present";
    /**
     * Database creation SQL statement
     */
    private static final String TABLE_CREATE = "create table " + tableName +
            " (" + id + " integer primary key autoincrement, "
            + device_mac + " text unique not null, "
            + history + " double not null);";
    /**
     * column names
     */
    public static final String[] columns = new String[]{id, device_mac, history};

    /**
     * column indices
     */
    public enum columnIndex {
        /**
         * These positions match the order of the columns array, so a call such as
         * getLong(columnIndex.id.getVal()) reads column 0 of any cursor built from that array;
         * reordering only one of the two would make every read take the wrong column.
         */
        id(0), device_mac(1), history(2);

        private int val;

        columnIndex(int val) {
            this.val = val;
        }

        public int getVal() {
            return val;
        }
    }

    /**
     * create table
     */
    public static void onCreate(SQLiteDatabase database) {
        StcLog.info(LOG, "SucessTable", "onCreate TABLE_CREATE = " + TABLE_CREATE);
        try {
            // A failed create is only logged, so the caller, including onUpgrade right after its
            // drop, carries on with no present table.
            database.execSQL(TABLE_CREATE);
        } catch (SQLException e) {
            StcLog.error(LOG, "SucessTable", "onCreate, failed", e);
        }
    }

    /**
     * upgrade table
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        StcLog.warn(LOG, PresentTable.class.getName(), "Upgrading database from version " + oldVersion
                + " to " + newVersion + ", which will destroy all old data");
        try {
            // Any upgrade discards all rows, whatever the two version numbers: the table is
            // dropped and then rebuilt empty by onCreate.
            database.execSQL("DROP TABLE IF EXISTS " + tableName);
        } catch (SQLException e) {
            StcLog.error(LOG, "SucessTable", "onUpgrade, failed", e);
        }
        onCreate(database);
    }
}

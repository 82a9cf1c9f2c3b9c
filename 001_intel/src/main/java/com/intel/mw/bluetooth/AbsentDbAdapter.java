package com.intel.mw.bluetooth;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.intel.stc.utility.StcLog;

/**
 * Class to handle CRUD operation for the absent table of the STC Predictor database. Values
 * reach the SQL only as bound arguments.
 */
public class AbsentDbAdapter {
    private static final String LOG = "STCSDK";
    private static final String TAG = "STCPredictor";
    /**
     * This is the where clause for update and delete. The row id fills its single placeholder
     * through rowArgs.
     */
    private static final String ROW_ID = AbsentTable.id + "=?";
    private PredictionDbHelper dbHelper;
    private SQLiteDatabase db;

    /**
     * Open the STC Predictor database. If it cannot be opened, return null
     *
     * @return this (self reference)
     */
    public AbsentDbAdapter open(Context ctx) {
        // A failed open leaves dbHelper set but db unset. After a null return, close must not be
        // called.
        try {
            dbHelper = new PredictionDbHelper(ctx);
            db = dbHelper.getWritableDatabase();
        } catch (SQLException e) {
            StcLog.info(LOG, TAG, "AbsentDbAdapter open got SQLException: " + e);
            return null;
        }
        return this;
    }

    /**
     * Call this only after open has returned this. Until then db is null.
     */
    public void close() {
        db.close();
        dbHelper.close();
    }

    /**
     * add a new device in the absent table; it waits no iteration yet
     *
     * @return rowId or -1 if failed (device_mac is unique)
     */
    public long addNewDevice(String deviceMac, Double history) {
        // no_of_attempts always starts at 0. A second insert with the same MAC breaks the unique
        // constraint, so insert returns -1 rather than throwing.
        ContentValues values = new ContentValues();
        values.put(AbsentTable.device_mac, deviceMac);
        values.put(AbsentTable.history, history);
        values.put(AbsentTable.no_of_attempts, 0);
        return db.insert(AbsentTable.tableName, null, values);
    }

    public boolean updateDeviceHistory(long rowId, Double history) {
        ContentValues values = new ContentValues();
        values.put(AbsentTable.history, history);
        // True only when a row matched. An unknown rowId gives false and changes nothing.
        return db.update(AbsentTable.tableName, values, ROW_ID, rowArgs(rowId)) > 0;
    }

    public boolean updateDeviceHistoryAndAttempts(long rowId, Double history, int noOfAttempts) {
        ContentValues values = new ContentValues();
        values.put(AbsentTable.history, history);
        values.put(AbsentTable.no_of_attempts, noOfAttempts);
        return db.update(AbsentTable.tableName, values, ROW_ID, rowArgs(rowId)) > 0;
    }

    public boolean deleteDevice(long rowId) {
        return db.delete(AbsentTable.tableName, ROW_ID, rowArgs(rowId)) > 0;
    }

    /**
     * fetch all devices in the absent table
     *
     * @return cursor on the first row, or null when the table is empty
     */
    public Cursor fetchAllDevices() {
        return fetch(null, null);
    }

    /**
     * fetch the device of the absent table that matches deviceMac
     *
     * @return cursor on its row, or null when it is not there
     */
    public Cursor fetchDevice(String deviceMac) {
        // String.valueOf turns a null MAC into the text "null", so it is matched as that literal
        // string.
        return fetch(AbsentTable.device_mac + "=?", new String[]{String.valueOf(deviceMac)});
    }

    /**
     * A result with rows comes back on its first row, and the caller owns that cursor and must
     * close it. An empty result is closed here and gives null.
     */
    private Cursor fetch(String selection, String[] selectionArgs) {
        Cursor rows = db.query(AbsentTable.tableName, AbsentTable.columns, selection, selectionArgs,
                null, null, null);
        if (!rows.moveToFirst()) {
            rows.close();
            return null;
        }
        return rows;
    }

    private static String[] rowArgs(long rowId) {
        return new String[]{String.valueOf(rowId)};
    }
}

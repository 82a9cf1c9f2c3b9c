package com.intel.mw.bluetooth;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.intel.stc.utility.StcLog;

/**
 * Class to handle CRUD operation for the STC Predictor database
 */
public class PresentDbAdapter {
    private static final String LOG = "STCSDK";
    private static final String TAG = "STCPredictor";
    /**
     * One cursor slot shared by every adapter instance; each fetch closes the previous one, so a
     * cursor returned earlier becomes invalid after the next fetch or close on any adapter.
     */
    private static Cursor devices = null;
    private PredictionDbHelper dbHelper;
    private SQLiteDatabase db;
    private String FILE_NAME = null;

    public PresentDbAdapter() {
        FILE_NAME = this.getClass().getSimpleName() + " ";
        StcLog.info(LOG, TAG, FILE_NAME + " constructor got invoked ");
    }

    @Override
    protected void finalize() throws Throwable {
        StcLog.info(LOG, TAG, FILE_NAME + "finalize got invoked ");
        super.finalize();
    }

    /**
     * Open the STC Predictor database. If it cannot be opened, return null
     *
     * @return this (self reference)
     */
    public PresentDbAdapter open(Context ctx) {
        StcLog.info(LOG, TAG, FILE_NAME + "open got invoked ");
        try {
            dbHelper = new PredictionDbHelper(ctx);
            if (null == dbHelper) {
                return null;
            }
            db = dbHelper.getWritableDatabase();
            if (null == db) {
                return null;
            }
        } catch (SQLException e) {
            StcLog.info(LOG, TAG, FILE_NAME + "open got SQLException: " + e);
            return null;
        }
        return this;
    }

    public void close() {
        StcLog.info(LOG, TAG, FILE_NAME + "close");
        if (null != devices) {
            StcLog.info(LOG, TAG, FILE_NAME + "close devices != null so closing devices");
            devices.close();
            devices = null;
        }
        // The shared cursor is released before the database, so no open cursor is left on a closed
        // database.
        db.close();
        dbHelper.close();
        return;
    }

    /**
     * add a new device in the present table
     *
     * @return rowId or -1 if failed
     */
    public long addNewDevice(String deviceMac, Double history) {
        StcLog.info(LOG, TAG, FILE_NAME + "addNewDevice deviceMac = " + deviceMac + ", history = "
                + history);
        ContentValues initialValues = createContentValues(deviceMac, history);
        // device_mac is unique, so inserting a MAC that already exists fails and returns -1
        // instead of adding a second row.
        return db.insert(PresentTable.tableName, null, initialValues);
    }

    /**
     * update the device in the present table
     *
     * @return true if updated
     */
    public boolean updateDevice(long rowId, String deviceMac, Double history) {
        StcLog.info(LOG, TAG, FILE_NAME + "updateDevice rowId = " + rowId + deviceMac + ", history = "
                + history);
        ContentValues updateValues = createContentValues(deviceMac, history);
        // rowId is a long and is concatenated as digits, so the where clause only ever matches one
        // primary key.
        return db.update(PresentTable.tableName, updateValues, PresentTable.id + "=" + rowId, null) > 0;
    }

    public boolean updateDeviceHistory(long rowId, Double history) {
        StcLog.info(LOG, TAG, FILE_NAME + "updateDeviceHistory rowId = " + rowId + ", history = "
                + history);
        ContentValues updateValues = new ContentValues();
        updateValues.put(PresentTable.history, history);
        return db
                .update(PresentTable.tableName, updateValues, PresentTable.id + "=" + rowId, null) > 0;
    }

    /**
     * update the history of the device in the present table
     *
     * @return true if updated
     */
    public boolean updateDeviceHistory(String deviceMac, Double history) {
        StcLog.info(LOG, TAG, FILE_NAME + "updateDeviceHistory deviceMac = " + deviceMac + ", history = "
                + history);
        // This goes through fetchDevice, which replaces the shared cursor; any cursor the caller
        // still holds from an earlier fetch is closed here.
        Cursor rowCursor = fetchDevice(deviceMac);
        if (null == rowCursor) {
            StcLog.info(LOG, TAG, FILE_NAME + "updateDeviceHistory deviceMac = " + deviceMac
                    + ", not found in db");
            return false;
        }
        if (!rowCursor.moveToFirst()) {
            StcLog.info(LOG, TAG, FILE_NAME + "updateDeviceHistory deviceMac = " + deviceMac
                    + ", not found in db");
            return false;
        }
        // The id is read from the first row; uniqueness of device_mac means there is at most one.
        return updateDeviceHistory(
                rowCursor.getLong(PresentTable.columnIndex.id.getVal()), history);
    }

    /**
     * delete the device in the present table
     *
     * @return true if deleted
     */
    public boolean deleteDevice(long rowId) {
        StcLog.info(LOG, TAG, FILE_NAME + "deleteDevice rowId = " + rowId);
        return db.delete(PresentTable.tableName, PresentTable.id + "=" + rowId, null) > 0;
    }

    /**
     * fetch all devices in present table
     *
     * @return cursor to all the devices present in present table or null
     */
    public Cursor fetchAllDevices() {
        StcLog.info(LOG, TAG, FILE_NAME + "fetchAllDevices");
        if (null != devices) {
            StcLog.info(LOG, TAG, FILE_NAME + "fetchAllDevices devices != null so closing devices");
            devices.close();
            devices = null;
        }
        // A table with no rows gives null rather than an empty cursor, so callers must treat null
        // as "none".
        devices = db.query(PresentTable.tableName, PresentTable.columns, null, null, null, null,
                null);
        // The cursor is handed back already positioned on its first row; iterating callers must
        // not skip that row.
        if ((null != devices) && (!devices.moveToFirst())) {
            devices.close();
            devices = null;
        }
        return devices;
    }

    /**
     * fetch device from present table  which matches rowId
     *
     * @return cursor to only one row that matches rowId
     */
    public Cursor fetchDevice(long rowId) {
        StcLog.info(LOG, TAG, FILE_NAME + "fetchDevice rowId = " + rowId);
        if (null != devices) {
            StcLog.info(LOG, TAG, FILE_NAME + "fetchDevice devices != null so closing devices");
            devices.close();
            devices = null;
        }
        devices = db.query(true, PresentTable.tableName, PresentTable.columns, PresentTable.id + "="
                + rowId, null, null, null, null, null);
        if ((null != devices) && (!devices.moveToFirst())) {
            devices.close();
            devices = null;
        }
        return devices;
    }

    /**
     * fetch device from present table  which matches deviceMac
     *
     * @return cursor to only one row that matches deviceMac
     */
    public Cursor fetchDevice(String deviceMac) {
        StcLog.info(LOG, TAG, FILE_NAME + "fetchDevice deviceMac = " + deviceMac);
        if (null != devices) {
            StcLog.info(LOG, TAG, FILE_NAME + "fetchDevice devices != null so closing devices");
            devices.close();
            devices = null;
        }
        // The MAC is passed as a bound argument, so its text is never spliced into the SQL. A null
        // MAC becomes the string "null" through String.valueOf.
        devices = db.query(true, PresentTable.tableName, PresentTable.columns,
                PresentTable.device_mac + "=?", new String[]{String.valueOf(deviceMac)}, null, null, null, null);
        if ((null != devices) && (!devices.moveToFirst())) {
            devices.close();
            devices = null;
        }
        return devices;
    }

    /**
     * fetch all devices in present table which have less history then given
     *
     * @return cursor to all the devices present in present table
     */
    public Cursor fetchDevicesLessThenHistory(double lHistory) {
        StcLog.info(LOG, TAG, FILE_NAME + "fetchDevicesLessThenHistory history = " + lHistory);
        if (null != devices) {
            StcLog.info(LOG, TAG, FILE_NAME + "fetchDevicesLessThenHistory devices != null so closing devices");
            devices.close();
            devices = null;
        }
        // The threshold is formatted with Java's double toString, so for example 0.05 yields
        // "history<0.05".
        devices = db.query(true, PresentTable.tableName, PresentTable.columns, PresentTable.history
                + "<" + lHistory, null, null, null, null, null);
        if ((null != devices) && (!devices.moveToFirst())) {
            devices.close();
            devices = null;
        }
        return devices;
    }

    /**
     * create a map of column name with its value
     *
     * @return map of column name(strings) and its value (objects)
     */
    private ContentValues createContentValues(String deviceMac, Double history) {
        ContentValues values = new ContentValues();
        values.put(PresentTable.device_mac, deviceMac);
        values.put(PresentTable.history, history);
        return values;
    }
}

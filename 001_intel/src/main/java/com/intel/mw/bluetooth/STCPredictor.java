/*
 * Scores how likely a device is worth connecting to from two decaying histories kept per address:
 * one in the present table, raised when updateStatus reports the device found, and one in the
 * absent table, raised when it reports it not found, which also holds an attempts counter. During
 * an iteration, foundDevice records the address and returns present minus absent history, and
 * updateStatus applies at most one update per address to both tables. endOfIteration then ages or
 * deletes rows not touched this iteration and clears both in-memory lists. Every public method is
 * synchronized on the single instance and opens and closes the tables on each call.
 */
package com.intel.mw.bluetooth;

import android.content.Context;
import android.database.Cursor;

import com.intel.stc.utility.StcLog;

import java.util.ArrayList;

/**
 * Class to call prediction functions and algorithm
 */
public class STCPredictor {
    public static final String TAG = "STCPredictor";
    private static final String LOG = "STCSDK";
    private static STCPredictor instance = null;
    /**
     * Weight of one observation: a history h becomes 0.2 + 0.8h when its event is recorded and
     * 0.8h otherwise, so repeated hits approach 1 and misses decay toward 0. It is also the
     * history of a newly inserted row and the score at or above which foundDevice reports high
     * priority.
     */
    public final static float alpha1 = (float) 0.2;
    /**
     * Used by endOfIteration both as the aging rate, since untouched histories are multiplied by 1
     * − 0.05 = 0.95, and as the threshold below which rows are deleted.
     */
    public final static float alpha2 = (float) 0.05;
    /**
     * Equals 2 × 0.2 − 1; a score at or above it but below alpha1 is the low priority band, and in
     * updateStatus a difference below it sets the absent attempts counter to its maximum.
     */
    public final static float two_alpha1_minus_one = (float) -0.6;
    public final static float one_by_1_minus_alpha2 = (float) 1.05263158;
    /**
     * Number of iterations a device waits after updateStatus finds its score below −0.6;
     * endOfIteration counts it down by one in each iteration where the device is found but not
     * updated.
     */
    public final static int max_no_of_attempts = 5;
    private Context ctx;
    private String FILE_NAME = null;
    /**
     * Addresses passed to foundDevice since the last endOfIteration; the same address can appear
     * more than once.
     */
    private listMgmt foundList = null; // list of devices found
    // during a session
    private listMgmt updateList = null; // list of devices that
    // have been updated during a session

    private STCPredictor(Context lCtx) {
        // Kept so each call can open fresh PresentDbAdapter and AbsentDbAdapter instances rather
        // than holding a database open between calls.
        ctx = lCtx;
        foundList = new listMgmt();
        updateList = new listMgmt();
        FILE_NAME = this.getClass().getSimpleName() + " ";
    }

    /**
     * The context passed on the first call is kept for the life of the instance; contexts passed
     * to later calls are ignored.
     */
    public static synchronized STCPredictor getInstance(Context ctx) {
        if (null == instance) {
            instance = new STCPredictor(ctx);
        }
        return instance;
    }

    /**
     * Returns present history minus absent history for the address, replaced by −1 in one case
     * below; it reads both tables but writes neither.
     */
    public synchronized float foundDevice(String device_mac) {
        // Both histories stay 0 when the address has no row, so a device unknown to both tables
        // scores 0 and lands in the low priority band.
        float absentHistory = 0, presentHistory = 0;
        int no_of_attempts = 0;
        StcLog.info(LOG, TAG, FILE_NAME + "entered foundDevice device_mac = " + device_mac);
        // Recorded before any lookup so that endOfIteration counts the device as seen even when
        // neither table has a row for it, or a table cannot be opened.
        foundList.addToList(device_mac);
        /* get the history from present table */
        /* open db */
        PresentDbAdapter presentDevices = new PresentDbAdapter().open(ctx);
        if (null != presentDevices) {
            /* fetch rows based on device_mac */
            Cursor device_row = presentDevices.fetchDevice(device_mac);
            if (null != device_row) {
                if (device_row.moveToFirst()) {
                    presentHistory = device_row
                            .getFloat(PresentTable.columnIndex.history.getVal());
                    StcLog.info(LOG, TAG, FILE_NAME + "foundDevice, the device_mac = " + device_mac
                            + " , presentHistory = " + presentHistory);
                }
                /* close cursor */
                device_row.close();
            }
            /* close db */
            presentDevices.close();
        }
        /* open absent db */
        AbsentDbAdapter absentDevices = new AbsentDbAdapter().open(ctx);
        if (null != absentDevices) {
            /* fetch rows based on device_mac */
            Cursor device_row = absentDevices.fetchDevice(device_mac);
            if (null != device_row) {
                if (device_row.moveToFirst()) {
                    absentHistory = device_row
                            .getFloat(AbsentTable.columnIndex.history.getVal());
                    no_of_attempts = device_row
                            .getInt(AbsentTable.columnIndex.no_of_attempts.getVal());
                    StcLog.info(LOG, TAG, FILE_NAME + "foundDevice, the device_mac = " + device_mac
                            + " , absentHistory = " + absentHistory + " , no_of_attempts = "
                            + no_of_attempts);
                }
                /* close cursor */
                device_row.close();
            }
            /* close db */
            absentDevices.close();
        }
        // Example: present 0.5 and absent 0.1 give 0.4, at least 0.2, so high priority; present 0
        // and absent 0.8 give −0.8, below −0.6, which leads to the branch below.
        float prediction = presentHistory - absentHistory;

        if (prediction >= alpha1) {
            /* we can connect with high priority */
            StcLog.info(LOG, TAG, FILE_NAME + "foundDevice the device = " + device_mac
                    + " can connect with priority (prob) = " + prediction);
        } else if (prediction >= two_alpha1_minus_one) {
            /* we can connect but with low priority */
            StcLog.info(LOG, TAG, FILE_NAME + "foundDevice the device = " + device_mac
                    + " cannot predict, can connect with low priority |prob| = " + prediction);
        } else {
            /*
			 * add some extra checks for special or boundary cases.
			 */
            StcLog.info(LOG, TAG, FILE_NAME + "foundDevice the device = " + device_mac
                    + " stc is not present with -prob = " + prediction);
            // Only a score below −0.6 can become −1. With attempts left the device is marked as
            // still waiting; with none left the raw score, still below −0.6, is returned
            // unchanged.
            if (no_of_attempts > 0) {
                /*
				 * return -1 so even though we have found the device we don't
				 * attempt immediate connection, the device is still waiting
				 * out its attempts/iterations
				 */
                StcLog.info(LOG, TAG, FILE_NAME + "foundDevice the device = " + device_mac
                        + " and probably STC is not present hence need to wait for = "
                        + no_of_attempts + ", attempts/iterations");
                prediction = -1;
            } else {
                /*
				 * we still need to connect as we would not have connected to
				 * this device for quite a lot of time
				 */
                StcLog.info(LOG, TAG, FILE_NAME + "foundDevice the device = " + device_mac
                        + " and probably STC is not present, but we still need to connect as we have not connected for quite some time");
            }
        }
        return prediction;
    }

    /**
     * Applies one found or not-found observation to both histories and then sets the absent
     * attempts counter from the updated values.
     */
    public synchronized void updateStatus(String device_mac, Boolean found) {
        double presentHistory = 0, absentHistory = 0, prediction = 0;
        int no_of_attempts = 0;
        Boolean inSuccessTable = false, inAbsentTable = false;
        StcLog.info(LOG, TAG, FILE_NAME + "entered updateStatus device_mac = " + device_mac);
        // Only the first call per address between two endOfIteration calls has any effect; later
        // calls, even with the opposite found value, return before touching either table.
        if (updateList.isInList(device_mac)) {
            return;
        }
        /* add this to the updated devices list also */
        updateList.addToList(device_mac);
        /* get the history from present table */
        /* open db */
        PresentDbAdapter presentDevices = new PresentDbAdapter().open(ctx);
        // A found device with no present row is inserted with history alpha1, but presentHistory
        // stays 0 for the absent-table check below; a not-found device with no present row gets no
        // row at all.
        if (null != presentDevices) {
            /* fetch rows based on device_mac */
            Cursor device_row = presentDevices.fetchDevice(device_mac);
            if (null != device_row) {
                if (device_row.moveToFirst()) {
                    presentHistory = device_row
                            .getFloat(PresentTable.columnIndex.history.getVal());
                    long rowId = device_row.getLong(PresentTable.columnIndex.id.getVal());
                    inSuccessTable = true;
                    if (found) {
                        // Example: a present history of 0.5 becomes 0.2 + 0.8 × 0.5 = 0.6 when
                        // found, and 0.8 × 0.5 = 0.4 when not found.
                        presentHistory = alpha1 + ((1 - alpha1) * presentHistory);
                        presentDevices.updateDeviceHistory(rowId, presentHistory);
                        StcLog.info(LOG, TAG, FILE_NAME
                                + "updateStatus, device is in table present  = " + device_mac
                                + " new history = " + presentHistory);
                    } else {
                        /* device not found */
                        presentHistory = ((1 - alpha1) * presentHistory);
                        presentDevices.updateDeviceHistory(rowId, presentHistory);
                        StcLog.info(LOG, TAG, FILE_NAME
                                + "updateStatus, device is in table present  = " + device_mac
                                + " new history = " + presentHistory);
                    }
                }
                /* close cursor */
                device_row.close();
            }
            /* check if new device */
            if ((!inSuccessTable) && (found)) {
                /* new device */
                presentDevices.addNewDevice(device_mac, (double) alpha1);
                StcLog.info(LOG, TAG, FILE_NAME
                        + "updateStatus, device is not in table present  = " + device_mac
                        + " new history = " + alpha1);
            }
            /* close db */
            presentDevices.close();
        }
        /* open absent db */
        AbsentDbAdapter absentDevices = new AbsentDbAdapter().open(ctx);
        // The present table is handled first because the attempts decision below compares the new
        // absent history with the present history just computed above.
        if (null != absentDevices) {
            /* fetch rows based on device_mac */
            Cursor device_row = absentDevices.fetchDevice(device_mac);
            if (null != device_row) {
                if (device_row.moveToFirst()) {
                    absentHistory = device_row
                            .getFloat(AbsentTable.columnIndex.history.getVal());
                    no_of_attempts = device_row
                            .getInt(AbsentTable.columnIndex.no_of_attempts.getVal());
                    long rowId = device_row.getLong(AbsentTable.columnIndex.id.getVal());
                    inAbsentTable = true;
                    if (!found) {
                        /* cap the history at 0.999 */
                        if (absentHistory >= 0.999) {
                            // A stored value of 0.999 or more is reset to 0.999 instead of rising
                            // further.
                            absentHistory = 0.999;
                        } else {
                            // Example: an absent history of 0.5 for a device not found becomes 0.2
                            // + 0.8 × 0.5 = 0.6.
                            absentHistory = alpha1 + ((1 - alpha1) * absentHistory);
                        }
                        StcLog.info(LOG, TAG, FILE_NAME
                                + "updateStatus, device is in table absent  = " + device_mac
                                + " new history = " + absentHistory);
                    } else {
                        /* device found */
                        absentHistory = ((1 - alpha1) * absentHistory);
                        StcLog.info(LOG, TAG, FILE_NAME
                                + "updateStatus, device is in table absent  = " + device_mac
                                + " new history = " + absentHistory);
                    }
                    /* check if we need to reopen the session */
                    if ((presentHistory - absentHistory) >= two_alpha1_minus_one) {
                        /* reopen session */
                        no_of_attempts = 0;
                        // Example: present 0 and absent 0.5 with the device found gives absent 0.4
                        // and difference −0.4, at least −0.6, so attempts are cleared; present 0
                        // and absent 0.9 not found gives 0.92 and difference −0.92, so attempts
                        // are set to 5.
                        absentDevices.updateDeviceHistoryAndAttempts(rowId, absentHistory,
                                no_of_attempts);
                        StcLog.info(LOG, TAG, FILE_NAME
                                + "updateStatus, device is in table absent  = " + device_mac
                                + " new history = " + absentHistory + " no_of_attempts = "
                                + no_of_attempts);
                    } else {
                        /* session not yet opened */
                        no_of_attempts = max_no_of_attempts;
                        absentDevices.updateDeviceHistoryAndAttempts(rowId, absentHistory,
                                no_of_attempts);
                        StcLog.info(LOG, TAG, FILE_NAME
                                + "updateStatus, device is in table absent  = " + device_mac
                                + " new history = " + absentHistory + " no_of_attempts = "
                                + no_of_attempts);
                    }
                }
                /* close cursor */
                device_row.close();
            }
            /* check if new device */
            if ((!found) && (!inAbsentTable)) {
                /* new device */
                absentDevices
                        .addNewDevice(device_mac, (double) alpha1);
                // Only a not-found device with no absent row is inserted, with history alpha1 and
                // no attempts value passed here; a found device with no absent row is left out of
                // the table, and this log shows the default values of 0.
                StcLog.info(LOG, TAG, FILE_NAME
                        + "updateStatus, device is in table absent  = " + device_mac
                        + " new history = " + absentHistory + " no_of_attempts = " + no_of_attempts);
            }
            /* close db */
            absentDevices.close();
        }
    }

    /**
     * Must run once per iteration after the foundDevice and updateStatus calls, since it uses both
     * lists to separate touched devices from untouched ones and empties them when done.
     */
    public synchronized void endOfIteration() {
        double lDF;
        double lAgedDF;
        int noOfAttempts;
        /* traverse through present table and update entries as required */
        StcLog.info(LOG, TAG, FILE_NAME + "endOfIteration");
        /* open db */
        PresentDbAdapter presentDevices = new PresentDbAdapter().open(ctx);
        if (null != presentDevices) {
            /* fetch all rows */
            Cursor rowCursor = presentDevices.fetchAllDevices();
            if (null != rowCursor) {
                // fetchAllDevices returns null for an empty table, so the loop runs only when at
                // least one row exists, walking from the first row to the end.
                rowCursor.moveToFirst();
                while (!rowCursor.isAfterLast()) {
                    long rowId = rowCursor.getLong(PresentTable.columnIndex.id.getVal());
                    String device_mac = rowCursor
                            .getString(PresentTable.columnIndex.device_mac.getVal());
                    lDF = rowCursor.getDouble(PresentTable.columnIndex.history.getVal());
                    // A device found or updated this iteration keeps its present history while it
                    // is above 0.05; any other row is aged by 0.95 and deleted if that drops it
                    // below 0.05, so 0.052 becomes 0.0494 and is removed, while 0.2 becomes 0.19
                    // and is stored.
                    if ((foundList.isInList(device_mac) || updateList.isInList(device_mac))
                            && (lDF > alpha2)) {
                        /*
						 * found devices should not be removed , but in case they
						 * are below threshold (alpha2) we really don't mind
						 * removing
						 */
                    } else {
                        /* age the device */
                        lDF = (1 - alpha2) * lDF;// lDF * 0.95;
                        /* delete or update devices as per the df */
                        if (lDF < alpha2) {
                            StcLog.info(LOG, TAG, FILE_NAME + "endOfIteration removing device "
                                    + device_mac + " from table sucess due to low history " + lDF);
                            presentDevices.deleteDevice(rowId);
                        } else {
                            StcLog.info(LOG, TAG, FILE_NAME + "endOfIteration updating device "
                                    + device_mac + ", in table sucess history =" + lDF);
                            presentDevices.updateDeviceHistory(rowId, lDF);
                        }
                    }
                    rowCursor.moveToNext();
                }
                /* close cursor */
                rowCursor.close();
            }
            /* close db */
            presentDevices.close();
        }
        /*
		 * traverse through absent table and update entries as required
		 */
        AbsentDbAdapter absentDevices = new AbsentDbAdapter().open(ctx);
        if (null != absentDevices) {
            /* fetch all rows */
            Cursor rowCursor = absentDevices.fetchAllDevices();
            if (null != rowCursor) {
                rowCursor.moveToFirst();
                while (!rowCursor.isAfterLast()) {
                    long rowId = rowCursor.getLong(AbsentTable.columnIndex.id.getVal());
                    String device_mac = rowCursor
                            .getString(AbsentTable.columnIndex.device_mac.getVal());
                    Boolean inFoundList = foundList.isInList(device_mac);
                    Boolean inUpdateList = updateList.isInList(device_mac);
                    lDF = rowCursor.getDouble(AbsentTable.columnIndex.history.getVal());
                    // Absent rows already under 0.05 are deleted whether or not the device was
                    // found or updated this iteration.
                    if (lDF < alpha2) {
                        StcLog.info(LOG, TAG, FILE_NAME + "endOfIteration removing device " + device_mac
                                + " from table absent due to low history " + lDF);
                        absentDevices.deleteDevice(rowId);
                    } else {
                        /*
						 * devices both found and updated in this iteration
						 * were already aged while updating
						 */
                        if ((!inFoundList) || (!inUpdateList)) {
                            /* age the device */
                            lAgedDF = (1 - alpha2) * lDF;// lDF * 0.95;
                            /* remove if very low */
                            if (lAgedDF < alpha2) {
                                StcLog.info(LOG, TAG, FILE_NAME + "endOfIteration removing device "
                                        + device_mac + " from table absent due to low history "
                                        + lAgedDF);
                                // Aging can push a row under the threshold in the same pass: 0.051
                                // × 0.95 = 0.04845, so that row is deleted.
                                absentDevices.deleteDevice(rowId);
                            } else {
                                /* reduce no_of_attempts also */
                                noOfAttempts = rowCursor
                                        .getInt(AbsentTable.columnIndex.no_of_attempts.getVal());
                                // Only two cases write: found but not updated keeps its unaged
                                // history and loses one attempt if any remain, so 5 becomes 4;
                                // neither found nor updated stores the aged history, so 0.5
                                // becomes 0.475, with attempts unchanged. Updated but not found
                                // only faces the deletion check, so the history written by
                                // updateStatus stands.
                                if ((inFoundList) && (!inUpdateList)) {
                                    if (noOfAttempts > 0) {
                                        noOfAttempts--;
                                        StcLog.info(LOG, TAG, FILE_NAME + "endOfIteration updating device "
                                                + device_mac + ", in table absent, no_of_attempts="
                                                + noOfAttempts);
                                        absentDevices.updateDeviceHistoryAndAttempts(rowId,
                                                lDF, noOfAttempts);
                                    }
                                } else if ((!inFoundList) && (!inUpdateList)) {
                                    StcLog.info(LOG, TAG, FILE_NAME + "endOfIteration updating device "
                                            + device_mac + ", in table history = " + lAgedDF);
                                    absentDevices.updateDeviceHistory(rowId, lAgedDF);
                                }
                            }
                        }
                    }
                    rowCursor.moveToNext();
                }
                /* close cursor */
                rowCursor.close();
            }
            /* close db */
            absentDevices.close();
        }
        /* reset the list */
        foundList.resetList();
        // Clearing both lists makes updateStatus accept every address again and makes the next
        // endOfIteration age each row not touched after this point.
        updateList.resetList();
    }

    /* used to force a connection */
    public synchronized void reduceHistoryInAbsentTable(String device_mac) {
        float absentHistory = 0;
        int no_of_attempts = 0;
        /* open absent db */
        AbsentDbAdapter absentDevices = new AbsentDbAdapter().open(ctx);
        if (null != absentDevices) {
            /* fetch rows based on device_mac */
            Cursor device_row = absentDevices.fetchDevice(device_mac);
            if (null != device_row) {
                if (device_row.moveToFirst()) {
                    StcLog.info(LOG, TAG, FILE_NAME + "reduceHistoryInAbsentTable, the device is in table absent  = " + device_mac);
                    /* resume session , ie, make no_of_attempts = 0 */
                    no_of_attempts = device_row
                            .getInt(AbsentTable.columnIndex.no_of_attempts.getVal());
                    // Only a device still waiting out attempts is changed; a row with no attempts
                    // left keeps its history and counter.
                    if (no_of_attempts > 0) {
                        absentHistory = device_row
                                .getFloat(AbsentTable.columnIndex.history.getVal());
                        /* reopen session */
                        if ((float) 0 - absentHistory <= two_alpha1_minus_one) {
                            /* prevent excessive deviation */
                            absentHistory = (float) 0.59;
                        }
                        // An absent history of 0.6 or more is lowered to 0.59, so with a present
                        // history of 0 foundDevice would score −0.59, inside the low priority
                        // band; a lower history is written back unchanged. In both cases the
                        // attempts counter is cleared.
                        absentDevices.updateDeviceHistoryAndAttempts(
                                device_row.getLong(0),
                                (double) absentHistory,
                                0);
                    }
                }
                /* close cursor */
                device_row.close();
            }
            /* close db */
            absentDevices.close();
        }
    }

    /**
     * Address list guarded by its own lock object; the ArrayList is created on the first add and
     * dropped on reset, so a new or reset list answers false for every address. Adds do not remove
     * duplicates, and lookups compare addresses with String equality.
     */
    private class listMgmt {
        private Object lSyncObject = new Object();
        private ArrayList<String> devices = null;

        public void addToList(String device_mac) {
            synchronized (lSyncObject) {
                if (null == devices) {
                    devices = new ArrayList<String>();
                }
                devices.add(device_mac);
            }
        }

        public boolean isInList(String device_mac) {
            synchronized (lSyncObject) {
                if (null == devices) {
                    return false;
                }
                return devices.contains(device_mac);
            }
        }

        public void resetList() {
            synchronized (lSyncObject) {
                devices = null;
            }
        }
    }
}

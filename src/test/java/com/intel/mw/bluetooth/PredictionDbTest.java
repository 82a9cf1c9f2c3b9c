/*
 * Checks the absent-device table adapter on a Robolectric database: empty fetches, one row per
 * address, updates, literal matching of a quoted address, and deletion. It then shows that the
 * present-device adapter opens the same database.
 */
package com.intel.mw.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PredictionDbTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void absentRowsAreFoundAndChangedByBoundValues() {
        AbsentDbAdapter absent = new AbsentDbAdapter().open(app);
        // An empty table yields null rather than an empty cursor.
        assertNull(absent.fetchAllDevices());
        // The address holds quote characters; because fetchDevice("AA") then finds nothing, the
        // whole value is matched as data rather than read as part of the query.
        String mac = "AA' OR '1'='1";
        long id = absent.addNewDevice(mac, 0.2);
        assertEquals(-1, absent.addNewDevice(mac, 0.3)); // one row a device
        absent.addNewDevice("BB", 0.5);
        assertNull(absent.fetchDevice("AA"));

        assertTrue(absent.updateDeviceHistoryAndAttempts(id, 0.7, 5));
        assertTrue(absent.updateDeviceHistory(id, 0.6));
        // The returned cursor is already positioned on its row, which is read without moving it.
        Cursor row = absent.fetchDevice(mac);
        assertEquals(1, row.getCount());
        assertEquals(mac, row.getString(AbsentTable.columnIndex.device_mac.getVal()));
        assertEquals(0.6, row.getDouble(AbsentTable.columnIndex.history.getVal()), 0);
        assertEquals(5, row.getInt(AbsentTable.columnIndex.no_of_attempts.getVal()));
        row.close();

        // Deleting the same id a second time returns false, because the row is already gone.
        assertTrue(absent.deleteDevice(id));
        assertFalse(absent.deleteDevice(id));
        Cursor all = absent.fetchAllDevices();
        assertEquals(1, all.getCount());
        assertEquals("BB", all.getString(AbsentTable.columnIndex.device_mac.getVal()));
        all.close();
        absent.close();

        // the same database holds the present table
        PresentDbAdapter present = new PresentDbAdapter().open(app);
        present.addNewDevice("BB", 0.1);
        assertNotNull(present.fetchDevice("BB"));
        present.close();
    }
}

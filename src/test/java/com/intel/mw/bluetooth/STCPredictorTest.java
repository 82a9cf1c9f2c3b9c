/*
 * Checks STCPredictor's scoring arithmetic through its present and absent tables. Each test starts
 * from a fresh singleton. updateStatus records whether a device was seen, and endOfIteration folds
 * those records into the histories. The helpers read the rows back through new adapters.
 */
package com.intel.mw.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class STCPredictorTest {
    private static final double D = 1e-5;
    private final Application app = RuntimeEnvironment.getApplication();
    private STCPredictor predictor;

    @Before
    public void newPredictorForThisApplication() {
        // The predictor is a static singleton; clearing its field makes getInstance build a fresh
        // one for this application.
        ReflectionHelpers.setStaticField(STCPredictor.class, "instance", null);
        predictor = STCPredictor.getInstance(app);
    }

    @Test
    public void learnsFromFoundAndMissedDevices() {
        // An unknown device scores 0. After one iteration a found device scores +0.2 and a missed
        // one -0.2, its absent history negated.
        assertEquals(0f, predictor.foundDevice("AA"), 0);
        predictor.updateStatus("AA", true);
        predictor.updateStatus("BB", false);
        predictor.endOfIteration();
        assertEquals(0.2f, predictor.foundDevice("AA"), D);
        assertEquals(-0.2f, predictor.foundDevice("BB"), D);
    }

    @Test
    public void historiesMoveAcrossIterations() {
        predictor.updateStatus("AA", true);
        predictor.endOfIteration();
        predictor.updateStatus("AA", true);
        predictor.endOfIteration();
        assertEquals(0.36, present("AA"), D); // 0.2 + 0.8 * 0.2, untouched while seen
        predictor.endOfIteration();
        assertEquals(0.342, present("AA"), D); // aged by 0.95 when not seen

        PresentDbAdapter presentDevices = new PresentDbAdapter().open(app);
        presentDevices.addNewDevice("CC", 0.052);
        // CC starts at 0.052; one unseen iteration ages it by 0.95 to 0.0494, below the 0.05
        // floor, so its row is removed.
        predictor.endOfIteration();
        assertNull(presentDevices.fetchDevice("CC")); // 0.0494 < 0.05
        presentDevices.close();

        double[] absent = {0.2, 0.36, 0.488, 0.5904, 0.67232};
        // Each miss updates the absent history as h = 0.2 + 0.8h: 0 → 0.2 → 0.36 → 0.488 → 0.5904
        // → 0.67232.
        for (double history : absent) {
            predictor.updateStatus("BB", false);
            predictor.endOfIteration();
            assertEquals(history, absent("BB")[0], D);
        }
        assertEquals(5, absent("BB")[1], 0); // 0 - 0.672 < -0.6: wait five iterations
        // While it waits, foundDevice reports -1. An iteration without a miss leaves the history
        // unchanged and counts the wait down from 5 to 4.
        assertEquals(-1f, predictor.foundDevice("BB"), 0);
        predictor.endOfIteration();
        assertEquals(0.67232, absent("BB")[0], D);
        assertEquals(4, absent("BB")[1], 0);

        // reduceHistoryInAbsentTable sets the history to 0.59 and clears the wait, after which the
        // score is the negated history again.
        predictor.reduceHistoryInAbsentTable("BB");
        assertEquals(0.59, absent("BB")[0], D);
        assertEquals(0, absent("BB")[1], 0);
        assertEquals(-0.59f, predictor.foundDevice("BB"), D);
    }

    private double present(String mac) {
        PresentDbAdapter devices = new PresentDbAdapter().open(app);
        // The fetched cursor is read in place; for a device without a row fetchDevice returns null
        // and this line would throw.
        double history = devices.fetchDevice(mac).getDouble(PresentTable.columnIndex.history.getVal());
        devices.close();
        return history;
    }

    /** history and no_of_attempts of the device's absent row */
    private double[] absent(String mac) {
        AbsentDbAdapter devices = new AbsentDbAdapter().open(app);
        Cursor row = devices.fetchDevice(mac);
        double[] values = {row.getDouble(AbsentTable.columnIndex.history.getVal()),
                row.getInt(AbsentTable.columnIndex.no_of_attempts.getVal())};
        row.close();
        devices.close();
        return values;
    }
}

/*
 * Robolectric tests for BluetoothHelper and its two broadcast receivers. The first test runs a
 * discovery round through real broadcasts. It follows the found device into native connection
 * calls, descriptor connects and closes, and SDP record handling. The second test feeds intents
 * straight to DeviceDiscovered and BluetoothListener to show which events change the static
 * pending-connect list or reach native code. BluetoothHelper keeps its state in static fields, so
 * the @After method tears the platform down and waits for continuous discovery to end before the
 * next test. Native calls are observed as text through NativeRecord.
 */
package com.intel.mw.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.intel.mw.bluetooth.BluetoothHelper.DiscoveryError;
import com.intel.stc.lib.ActiveDiscovery;
import com.intel.stc.lib.ActiveDiscovery.ErrorState;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.NativeRecord;
import stubs.ShadowConnectedBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class BluetoothHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @After
    public void endDiscovery() throws InterruptedException {
        // Platform teardown and MODE_OFF come first so the static continuous-discovery field, read
        // by reflection, can clear; the loop then waits up to 250 × 20 ms = 5 s, so no discovery
        // is left over for the next test.
        BluetoothHelper.deinitializePlatform(app);
        BluetoothHelper.enableDiscovery(app, BluetoothHelper.MODE_OFF);
        // the continuous discovery ends with its timeout
        for (int i = 0; i < 250 && ReflectionHelpers.getStaticField(BluetoothHelper.class,
                "s_continuousDiscovery") != null; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void discoveredDeviceIsProcessedIntoAConnection() throws Exception {
        ActiveDiscovery discovery = new ActiveDiscovery(app);
        // Before the adapter is enabled the trigger fails. The same object succeeds once Bluetooth
        // is on, the platform is initialized and discovery is set to MODE_STARTED. A second
        // trigger while one is already set is refused.
        assertEquals(ErrorState.ERROR_BT_DISABLED, discovery.triggerDiscovery(300));
        shadowOf(adapter).setEnabled(true);

        assertTrue(BluetoothHelper.initializePlatform(app));
        BluetoothHelper.enableDiscovery(app, BluetoothHelper.MODE_STARTED);
        assertEquals(ErrorState.ERROR_SUCCESS, discovery.triggerDiscovery(300));
        assertEquals(ErrorState.ERROR_BT_DISCOVERY_ALREADY_SET, discovery.triggerDiscovery(300));
        // Discovery starts asynchronously, so the test polls for up to 5 s before asserting.
        for (int i = 0; i < 250 && !adapter.isDiscovering(); i++) {
            Thread.sleep(20);
        }
        assertTrue(adapter.isDiscovering());

        // Drains the native-call record so the await below sees only calls caused by these
        // broadcasts.
        NativeRecord.take();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -40));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // The broadcasts are delivered on the main looper, so idling it runs the receivers.
        shadowOf(Looper.getMainLooper()).idle();

        // The found device is first checked against existing ones (result 0) and then handed to
        // kickoffConnection with channel 26, the same value requerySDP reports.
        assertEquals("checkExistingDevice 00:11:22:33:44:55 -> 0\n"
                + "kickoffConnection 00:11:22:33:44:55 26 -> 1\n",
                NativeRecord.await("kickoffConnection", 5000));
        assertEquals(26, BluetoothHelper.requerySDP("00:11:22:33:44:55"));
        // the found device connects to a descriptor, which is closed once
        int fd = BluetoothHelper.ConnectBluetoothJava("00:11:22:33:44:55", 26);
        assertTrue(fd >= 0);
        assertEquals(0, BluetoothHelper.CloseJavaSocket(fd));
        // A second close of the same descriptor returns -1, and a connect that throws IOException
        // also gives -1; the shadow's exception is reset in finally so later connects succeed.
        assertEquals(-1, BluetoothHelper.CloseJavaSocket(fd));
        ShadowConnectedBluetoothSocket.connectException = new IOException("refused");
        try {
            assertEquals(-1, BluetoothHelper.ConnectBluetoothJava("00:11:22:33:44:55", 26));
        } finally {
            ShadowConnectedBluetoothSocket.connectException = null;
        }
        // a device never found is not connected to
        assertEquals(-1, BluetoothHelper.ConnectBluetoothJava("66:55:44:33:22:11", 26));
        // on SDK 35 the SDP record is left to the system: no record, no platform change
        BluetoothHelper.addRecord(app, 26, "key");
        assertEquals(-1, BluetoothHelper.boundPort);
        assertEquals("", NativeRecord.take());
    }

    @Test
    public void receiversActOnlyOnTheirEvents() {
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:66");
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        DeviceDiscovered discovered = new DeviceDiscovered();
        // The pending list is static, so it is cleared first to count only this test's devices.
        BluetoothHelper.clearLists();

        // While the adapter is not discovering, ACTION_FOUND adds nothing; after startDiscovery,
        // an unrelated action carrying the same device extra is still ignored.
        adapter.cancelDiscovery();
        discovered.onReceive(app, found);
        assertEquals(0, BluetoothHelper.s_pendingConnectDevices.size());
        adapter.startDiscovery();
        discovered.onReceive(app, new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        assertEquals(0, BluetoothHelper.s_pendingConnectDevices.size());
        discovered.onReceive(app, found);
        discovered.onReceive(app, found); // once a discovery round
        assertEquals(1, BluetoothHelper.s_pendingConnectDevices.size());

        BluetoothListener listener = new BluetoothListener();
        NativeRecord.take();
        // STATE_TURNING_OFF keeps the pending list and calls nothing native. STATE_OFF clears the
        // list and reports one PlatformChanged, and the scan-mode change reports a second one.
        listener.onReceive(app, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        assertEquals(1, BluetoothHelper.s_pendingConnectDevices.size());
        assertEquals("", NativeRecord.take());
        listener.onReceive(app, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals(0, BluetoothHelper.s_pendingConnectDevices.size());
        listener.onReceive(app, new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_NONE));
        assertEquals("PlatformChanged\nPlatformChanged\n", NativeRecord.take());
    }

    @Test
    public void discoveryErrorIdsMapBackToTheirValues() {
        // Each error's ID is its position in values(), so values()[id] gives back the same
        // constant.
        for (DiscoveryError error : DiscoveryError.values()) {
            assertSame(error, DiscoveryError.values()[error.getErrorID()]);
        }
    }
}

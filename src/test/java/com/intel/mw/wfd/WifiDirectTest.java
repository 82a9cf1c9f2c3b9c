/*
 * Robolectric tests for WifiP2PPlatformHelper and its control manager. They cover platform loading
 * and peer discovery, connect requests that are refused or queued until a connection forms,
 * rediscovery after a connect loses its peers, and the device-model whitelist. Peers come from the
 * ShadowWifiP2pPeers stub, and broadcasts are processed by idling the main looper. The helper's
 * state is static, so every test ends by deinitializing it.
 */
package com.intel.mw.wfd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.NativeRecord;
import stubs.ShadowWifiP2pPeers;

@RunWith(RobolectricTestRunner.class)
public class WifiDirectTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void deinitialize() {
        WifiP2PPlatformHelper.deinitializePlatform();
    }

    @Test
    public void discoversPeersAndConnectsOnce() {
        assertTrue(WifiP2PPlatformHelper.initializePlatform(app));
        // The shadow's static peer list is what discovery reports.
        ShadowWifiP2pPeers.peers.add(device("peer", "aa:bb:cc:dd:ee:01"));
        NativeRecord.take();
        // THIS_DEVICE_CHANGED gives the helper its own address, which getMyP2PDeviceAddr reads
        // back.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device("me", "aa:bb:cc:dd:ee:02")));
        assertTrue(WifiP2PPlatformHelper.discoverPeers());
        // Idling runs the queued discovery callbacks, which load the platform and report the
        // change natively.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("LoadPlatform -> 0\nsendPlatformChanged (wfd loaded) -> 0\n", NativeRecord.take());
        assertEquals("aa:bb:cc:dd:ee:02", WifiP2PPlatformHelper.getMyP2PDeviceAddr());
        // The device list is keyed by device address.
        assertEquals("peer", WifiP2PPlatformHelper.getP2PDeviceList().get("aa:bb:cc:dd:ee:01").deviceName);
        assertTrue(WifiP2PPlatformHelper.connect("aa:bb:cc:dd:ee:01"));
        shadowOf(Looper.getMainLooper()).idle();
        // Unlike the queued connect to a different address in the next test, the same address
        // written in upper case is refused.
        assertFalse(WifiP2PPlatformHelper.connect("AA:BB:CC:DD:EE:01")); // already in progress
    }

    @Test
    public void queuedConnectRunsOnceConnectedAndALostConnectRediscovers() {
        assertTrue(WifiP2PPlatformHelper.initializePlatform(app));
        // The private control manager is read so the test can set its channel's connection info
        // and inspect its state.
        WifiP2PCtrlManager ctrl =
                ReflectionHelpers.getStaticField(WifiP2PPlatformHelper.class, "mP2PCtrlMgr");
        shadowOf(Looper.getMainLooper()).idle(); // the first peer list
        // Connection info for a formed group, with this device as owner and a loopback owner
        // address.
        WifiP2pInfo owner = new WifiP2pInfo();
        owner.groupFormed = true;
        owner.isGroupOwner = true;
        owner.groupOwnerAddress = InetAddress.getLoopbackAddress();
        shadowOf((WifiP2pManager) app.getSystemService(Context.WIFI_P2P_SERVICE))
                .setConnectionInfo(ReflectionHelpers.getField(ctrl, "mP2PChannel"), owner);
        assertTrue(WifiP2PPlatformHelper.connect("aa:bb:cc:dd:ee:01"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(WifiP2PPlatformHelper.connect("aa:bb:cc:dd:ee:03")); // queued while connecting
        // Announcing a connected P2P network lets the queued connect go out.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true,
                        State.CONNECTED)));
        shadowOf(Looper.getMainLooper()).idle();
        // the queued connect went out
        assertEquals(WifiP2PCtrlManager.P2PStates.P2P_STATE_CONNECTING, ctrl.mState);

        // no peers while connecting: the attempt is dropped and discovery finds them again
        ShadowWifiP2pPeers.peers.add(device("peer", "aa:bb:cc:dd:ee:01"));
        ctrl.onPeersAvailable(new WifiP2pDeviceList());
        // Idling lets the rediscovery deliver the shadow's peer list.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("peer", WifiP2PPlatformHelper.getP2PDeviceList().get("aa:bb:cc:dd:ee:01").deviceName);
        ctrl.onConnectionInfoAvailable(new WifiP2pInfo()); // no group formed: no owner address
    }

    @Test
    public void whitelistAllowsOnlyListedModels() {
        // The default build model passes. A model absent from the list is refused, and
        // initialization and discovery then both return false.
        assertTrue(WifiP2PPlatformHelper.allowWFD(app));
        ShadowBuild.setModel("Pixel 9"); // not listed
        assertFalse(WifiP2PPlatformHelper.allowWFD(app));
        assertFalse(WifiP2PPlatformHelper.initializePlatform(app));
        assertFalse(WifiP2PPlatformHelper.discoverPeers());
    }

    /**
     * Builds an AVAILABLE device with the given name and address.
     */
    private static WifiP2pDevice device(String name, String address) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = address;
        device.status = WifiP2pDevice.AVAILABLE;
        return device;
    }
}

package com.intel.mw.wfd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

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
        ShadowWifiP2pPeers.peers.add(device("peer", "aa:bb:cc:dd:ee:01"));
        NativeRecord.take();
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device("me", "aa:bb:cc:dd:ee:02")));
        assertTrue(WifiP2PPlatformHelper.discoverPeers());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("LoadPlatform -> 0\nsendPlatformChanged (wfd loaded) -> 0\n", NativeRecord.take());
        assertEquals("aa:bb:cc:dd:ee:02", WifiP2PPlatformHelper.getMyP2PDeviceAddr());
        assertEquals("peer", WifiP2PPlatformHelper.getP2PDeviceList().get("aa:bb:cc:dd:ee:01").deviceName);
        assertTrue(WifiP2PPlatformHelper.connect("aa:bb:cc:dd:ee:01"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(WifiP2PPlatformHelper.connect("AA:BB:CC:DD:EE:01")); // already in progress
    }

    @Test
    public void whitelistAllowsOnlyListedModels() {
        assertTrue(WifiP2PPlatformHelper.allowWFD(app));
        ShadowBuild.setModel("Pixel 9"); // not listed
        assertFalse(WifiP2PPlatformHelper.allowWFD(app));
        assertFalse(WifiP2PPlatformHelper.initializePlatform(app));
        assertFalse(WifiP2PPlatformHelper.discoverPeers());
    }

    private static WifiP2pDevice device(String name, String address) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = address;
        device.status = WifiP2pDevice.AVAILABLE;
        return device;
    }
}

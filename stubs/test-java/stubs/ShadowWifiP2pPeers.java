/*
 * Stand-in for the peer discovery of the device's Wi-Fi P2P service, which Robolectric's own
 * ShadowWifiP2pManager does not cover (its channels cannot carry discoverPeers or requestPeers).
 * It extends that shadow, so connect, groups and connection info stay Robolectric's. The peers
 * in range are set by the caller in `peers`; discoverPeers reports success and then, as the
 * service does, broadcasts WIFI_P2P_PEERS_CHANGED_ACTION; requestPeers hands over those peers.
 * Registered for all tests in src/test/resources/robolectric.properties.
 */
package stubs;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWifiP2pManager;

@Implements(WifiP2pManager.class)
public class ShadowWifiP2pPeers extends ShadowWifiP2pManager {

    /** The peers in range. */
    public static final ArrayList<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();

    @Implementation
    protected void discoverPeers(Channel c, final ActionListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onSuccess();
                }
                RuntimeEnvironment.getApplication()
                        .sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
            }
        });
    }

    @Implementation
    protected void requestPeers(Channel c, final PeerListListener listener) {
        final WifiP2pDeviceList list = new WifiP2pDeviceList(new ArrayList<WifiP2pDevice>(peers));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onPeersAvailable(list);
            }
        });
    }

    @Resetter
    public static void reset() {
        ShadowWifiP2pManager.reset();
        peers.clear();
    }
}

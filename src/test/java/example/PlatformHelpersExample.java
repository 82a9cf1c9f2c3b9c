/*
 * Runs the platform helpers one after another in a Robolectric application and prints what each
 * returns, along with the native calls it caused. The device is driven through shadows and
 * broadcasts. After each broadcast the main looper is idled so that the receivers run before the
 * next step reads state. NativeRecord is shared across steps: take() clears its record, so each
 * printout shows only the calls made since the last take or await. The steps must run in order,
 * because Bluetooth discovery and the record cleared at 108 feed the rounds that follow.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.intel.mw.bluetooth.BluetoothHelper;
import com.intel.mw.bluetooth.STCPredictor;
import com.intel.mw.cloud.CloudPlatformHelper;
import com.intel.mw.interfacelistener.InterfaceChangeListener;
import com.intel.mw.wfd.WifiP2PPlatformHelper;
import com.intel.stc.lib.ActiveDiscovery;
import com.intel.stc.utility.SystemPropertiesProxy;
import com.intel.stc.utility.TrustManagement;

import java.io.DataInputStream;
import java.io.PrintStream;
import java.util.Collections;

import org.robolectric.util.ReflectionHelpers;

import stubs.NativeRecord;
import stubs.ShadowWifiP2pPeers;

/**
 * The platform helpers' half of the README example: calls the com.intel.mw helpers where the
 * platform's native engine would (its stand-in, stubs/native, answers their JNI calls) and
 * prints what came back. Robolectric plays the device.
 */
public class PlatformHelpersExample {
    /**
     * DEVICE is the address broadcast as found in every discovery round. MISSED is never
     * broadcast; the predictor is only told it was absent.
     */
    private static final String DEVICE = "00:11:22:33:44:55";
    private static final String MISSED = "00:11:22:33:44:66";

    public static void run(Application app, PrintStream out) throws Exception {
        out.println("== Platform helpers (com.intel.mw) ==");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The shadowed adapter is marked enabled before any helper call reads its state.
        shadowOf(adapter).setEnabled(true);
        out.println("BluetoothHelper.initializePlatform -> " + BluetoothHelper.initializePlatform(app));
        BluetoothHelper.enableDiscovery(app, BluetoothHelper.MODE_STARTED);

        ActiveDiscovery discovery = new ActiveDiscovery(app);
        out.println("ActiveDiscovery.isEnabled -> " + discovery.isEnabled());
        // The second trigger with the same 2000 ms is printed too, so both answers can be
        // compared.
        out.println("ActiveDiscovery.triggerDiscovery -> " + discovery.triggerDiscovery(2000));
        out.println("ActiveDiscovery.triggerDiscovery again -> " + discovery.triggerDiscovery(2000));
        // Polls every 20 ms until the adapter reports that it is discovering. There is no timeout,
        // so the run waits here for as long as discovery has not started.
        while (!adapter.isDiscovering()) {
            Thread.sleep(20);
        }

        // Discards the native calls recorded so far, so the first await below sees only what the
        // discovery rounds caused.
        NativeRecord.take();
        for (int round = 1; round <= 2; round++) {
            discoveryRound(app, adapter.getRemoteDevice(DEVICE));
            out.println("discovery round " + round + ", device " + DEVICE + " found; native engine:");
            // Round 1 waits for kickoffConnection and round 2 for updateDevice, each for up to
            // 5000 ms. await returns everything it took, even on timeout, so every recorded line
            // is printed.
            out.print(indent(NativeRecord.await(round == 1 ? "kickoffConnection" : "updateDevice", 5000)));
        }
        // the native engine's next call for the device it kicked off a connection to
        out.println("BluetoothHelper.ConnectBluetoothJava(" + DEVICE + ", 26) -> descriptor "
                + BluetoothHelper.ConnectBluetoothJava(DEVICE, 26));
        out.println("BluetoothHelper.requerySDP -> channel " + BluetoothHelper.requerySDP(DEVICE));

        BluetoothHelper.addRecord(app, 26, "example");
        out.println("BluetoothHelper.addRecord(26) -> boundPort " + BluetoothHelper.boundPort
                + " (SDK 35 > 16: the hidden service's SDP record is not used)");
        BluetoothHelper.removeRecord(app);
        // take() right after removeRecord shows that call's native traffic, trimmed to fit on one
        // line.
        out.println("BluetoothHelper.removeRecord -> boundPort " + BluetoothHelper.boundPort
                + ", native engine: [" + NativeRecord.take().trim() + "]");
        BluetoothHelper.deinitializePlatform(app);
        BluetoothHelper.enableDiscovery(app, BluetoothHelper.MODE_OFF);

        STCPredictor predictor = STCPredictor.getInstance(app);
        // Each of the six iterations reads both scores, then reports DEVICE seen and MISSED not
        // seen, then closes the iteration. Each printed line therefore shows the scores after all
        // earlier iterations.
        for (int iteration = 1; iteration <= 6; iteration++) {
            out.println(String.format("STCPredictor iteration %d: foundDevice %s -> %.4f, %s -> %.4f",
                    iteration, DEVICE, predictor.foundDevice(DEVICE), MISSED,
                    predictor.foundDevice(MISSED)));
            predictor.updateStatus(DEVICE, true);
            predictor.updateStatus(MISSED, false);
            predictor.endOfIteration();
        }

        out.println("WifiP2PPlatformHelper.initializePlatform -> "
                + WifiP2PPlatformHelper.initializePlatform(app));
        // The peer is added to the shadow's list before discoverPeers, so the list read after
        // idle() holds it. The THIS_DEVICE_CHANGED broadcast gives the helper its own device,
        // named "me".
        ShadowWifiP2pPeers.peers.add(p2pDevice("peer", "aa:bb:cc:dd:ee:01"));
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, p2pDevice("me", "aa:bb:cc:dd:ee:02")));
        out.println("WifiP2PPlatformHelper.discoverPeers -> " + WifiP2PPlatformHelper.discoverPeers());
        // Lets the discovery callbacks and the queued broadcast reach the helper before its
        // address and peers are read.
        idle();
        out.println("WifiP2PPlatformHelper.getMyP2PDeviceAddr -> "
                + WifiP2PPlatformHelper.getMyP2PDeviceAddr());
        for (WifiP2pDevice peer : WifiP2PPlatformHelper.getP2PDeviceList().getDeviceList()) {
            out.println("WifiP2PPlatformHelper.getP2PDeviceList -> " + peer.deviceName + " "
                    + peer.deviceAddress);
        }
        out.println("WifiP2PPlatformHelper.connect -> " + WifiP2PPlatformHelper.connect("aa:bb:cc:dd:ee:01"));
        // The first connect's queued callbacks run before the second connect, so the second result
        // reflects them.
        idle();
        out.println("WifiP2PPlatformHelper.connect again -> "
                + WifiP2PPlatformHelper.connect("aa:bb:cc:dd:ee:01"));
        out.println("WifiP2PPlatformHelper.deinitializePlatform -> "
                + WifiP2PPlatformHelper.deinitializePlatform() + "; native engine:");
        // Prints every native call recorded since the take at 123: the Bluetooth deinitialisation,
        // the predictor and the Wi-Fi P2P calls.
        out.print(indent(NativeRecord.take()));

        InterfaceChangeListener listener = new InterfaceChangeListener();
        listener.startUp();
        // Reads private fields by reflection and polls until the listener's broadcast thread has
        // created its handler, before any connectivity broadcast is sent.
        Object thread = ReflectionHelpers.getField(listener, "mBroadcastThread");
        while (ReflectionHelpers.getField(thread, "mBroadcastHandler") == null) {
            Thread.sleep(20);
        }
        app.registerReceiver(listener, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        for (int i = 0; i < 2; i++) {
            // The first pass runs with no services listed. The second pass lists a running service
            // with the InProcService component name, so isRunning is printed for both cases.
            if (i == 1) {
                ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
                service.service = new ComponentName(app, "com.intel.inproclib.InProcService");
                shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                        .setServices(Collections.singletonList(service));
            }
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();
            out.println("connectivity broadcast, InProcService running " + InterfaceChangeListener.isRunning(app)
                    + "; native engine: [" + NativeRecord.await("UpdateInterfaces", 1000).trim() + "]");
        }
        app.unregisterReceiver(listener);
        listener.cleanUp();

        out.println("CloudPlatformHelper proxy -> [" + CloudPlatformHelper.getProxyAddress() + "]:"
                + CloudPlatformHelper.getProxyPort());
        // The proxy is read once without and once with the https proxy properties. They are
        // cleared afterwards so that nothing after this step sees them.
        System.setProperty("https.proxyHost", "proxy.invalid");
        System.setProperty("https.proxyPort", "3128");
        out.println("CloudPlatformHelper proxy with https.proxyHost/Port set -> ["
                + CloudPlatformHelper.getProxyAddress() + "]:" + CloudPlatformHelper.getProxyPort());
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");

        TrustManagement.setPackageManager(app.getPackageManager());
        out.println("TrustManagement.isTrustedPolicyModulePresent, no policy module -> "
                + TrustManagement.isTrustedPolicyModulePresent());
        PackageInfo module = new PackageInfo();
        module.packageName = "com.intel.ccf.enterprise.policymodule";
        DataInputStream der = new DataInputStream(
                PlatformHelpersExample.class.getResourceAsStream("/untrusted-signer.der"));
        // The buffer is sized by available(), and readFully then fills it from the resource.
        byte[] certificate = new byte[der.available()];
        der.readFully(certificate);
        der.close();
        module.signatures = new Signature[] {new Signature(certificate)};
        // Installing a package under the policy module's name, signed by that certificate, makes
        // the second check see a module that is present.
        shadowOf(app.getPackageManager()).installPackage(module);
        out.println("TrustManagement.isTrustedPolicyModulePresent, module signed by a certificate"
                + " no trust store holds -> " + TrustManagement.isTrustedPolicyModulePresent());
        out.println("TrustManagement.getIsPolicyManagementActive -> "
                + TrustManagement.getIsPolicyManagementActive()
                + " (only a module whose signer the trust store accepts turns it on; none is made here)");

        out.println("SystemPropertiesProxy.get(ro.build.version.sdk) -> "
                + SystemPropertiesProxy.get(app, "ro.build.version.sdk"));
        out.println("SystemPropertiesProxy.get(ro.product.model) -> "
                + SystemPropertiesProxy.get(app, "ro.product.model"));
        out.println("SystemPropertiesProxy.getBoolean(stc.example.flag, true) -> "
                + SystemPropertiesProxy.getBoolean(app, "stc.example.flag", true));
        // The key is written and then read back through the same proxy.
        SystemPropertiesProxy.set(app, "stc.example.key", "set");
        out.println("SystemPropertiesProxy.set then get(stc.example.key) -> "
                + SystemPropertiesProxy.get(app, "stc.example.key"));
    }

    /** One discovery as the adapter reports it: started, the device found, finished. */
    private static void discoveryRound(Application app, BluetoothDevice device) {
        // Started, found and finished are sent in that order. The receivers run them only at
        // idle(), in the same order.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -40));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
    }

    private static WifiP2pDevice p2pDevice(String name, String address) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = address;
        return device;
    }

    private static void idle() {
        // Runs every task now queued on the shadowed main looper, which includes broadcast
        // deliveries and posted callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String indent(String lines) {
        // Puts four spaces before each line. Without MULTILINE, " +$" trims only the end of the
        // whole string: "a\nb\n" becomes "    a\n    b\n    " and then "    a\n    b\n". An empty
        // record yields "", so nothing is printed.
        return lines.isEmpty() ? "" : "    " + lines.replace("\n", "\n    ").replaceAll(" +$", "");
    }
}

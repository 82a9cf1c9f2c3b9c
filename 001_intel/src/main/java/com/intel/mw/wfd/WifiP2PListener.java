/*
 * Turns four Wi-Fi P2P broadcasts (state, peers, connection and this-device changes) into Messages
 * whose what code comes from WifiP2PPlatformEvent. Each Message goes to the WifiP2PCtrlManager
 * given at construction, through sendMsgToHandler. Other actions are logged and ignored.
 */
package com.intel.mw.wfd;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Message;

import com.intel.stc.utility.StcLog;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
public class WifiP2PListener extends BroadcastReceiver implements WifiP2PPlatformEvent {

	private static final boolean MORE_DEBUG = false;
	private static String TAG = "WifiP2PListener";

	/**
	 * Receives every translated message; set once by the constructor.
	 */
	WifiP2PCtrlManager mP2PCtrlMgr;

	public WifiP2PListener(WifiP2PCtrlManager p2pCtrlMgr) {
		mP2PCtrlMgr = p2pCtrlMgr;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		StcLog.log("STCSDK", TAG, "OnReceive Entry : " + action);
		if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
			// Check to see if Wi-Fi is enabled on the device
			Message msg = new Message();
			// A missing extra gives -1. arg2 always carries the raw state, while arg1 is 1 only
			// for enabled and otherwise keeps the Message default of 0, so disabled and unknown
			// states both give arg1 0.
			int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
			StcLog.debug("STCSDK", TAG, "P2P state changed [ " + state + " ]");
			msg.what = WIFI_P2P_STATE_EVT;
			msg.arg2 = state;

			if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
				StcLog.log("STCSDK", TAG, "Wifi Direct is Enabled");
				msg.arg1 = 1;
			}
			else if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
				// Wi-Fi Direct is not enabled
				StcLog.log("STCSDK", TAG, "Wifi Direct is Disabled");
				msg.arg1 = 0;
			}

			// Sent even for states other than enabled or disabled; the handler can tell them apart
			// through arg2.
			mP2PCtrlMgr.sendMsgToHandler(msg);
		}
		else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
			Message msg = new Message();
			StcLog.debug("STCSDK", TAG, "P2P peers changed");
			msg.what = WIFI_P2P_PEERSCHANGED_EVT;
			mP2PCtrlMgr.sendMsgToHandler(msg);
		}
		else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
			// Respond to new connection or disconnections
			Message msg = new Message();
			// The network info decides arg1, 1 for connected and 0 otherwise, and the device extra
			// travels to the handler in obj.
			NetworkInfo networkInfo = (NetworkInfo) intent
					.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
			WifiP2pDevice deviceInfo = (WifiP2pDevice) intent
					.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
			msg.what = WIFI_P2P_CONNECTION_EVT;
			msg.obj = deviceInfo;

			if (networkInfo.isConnected()) {
				StcLog.debug("STCSDK", TAG, "WIFIDIRECT is CONNECTED");
				msg.arg1 = 1;
			}
			else {
				StcLog.debug("STCSDK", TAG, "WIFIDIRECT is DISCONNECTED");
				msg.arg1 = 0;
			}

			mP2PCtrlMgr.sendMsgToHandler(msg);
		}
		else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
			Message msg = new Message();
			// The updated details of the local device travel to the handler in obj.
			WifiP2pDevice device = (WifiP2pDevice) intent
					.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
			msg.what = WIFI_P2P_MYDEVICEINFO_EVT;
			msg.obj = device;

			mP2PCtrlMgr.sendMsgToHandler(msg);
		}
	}
}

/*
 * Integer codes that the P2P listener puts in Message.what, telling the control manager's handler
 * which platform event arrived.
 */
package com.intel.mw.wfd;

public interface WifiP2PPlatformEvent {
	public static final int WIFI_P2P_STATE_EVT				= 0;
	public static final int WIFI_P2P_CONNECTION_EVT			= 1;
	public static final int WIFI_P2P_PEERSCHANGED_EVT		= 2;
	public static final int WIFI_P2P_MYDEVICEINFO_EVT		= 3;
	public static final int WIFI_P2P_QUEUE_EVT				= 4;
}

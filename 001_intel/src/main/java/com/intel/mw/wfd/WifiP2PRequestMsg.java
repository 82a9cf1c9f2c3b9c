/*
 * Pairs one of the request type codes below with a device MAC address, kept in package-private
 * fields for classes in this package.
 */
package com.intel.mw.wfd;

public class WifiP2PRequestMsg {
	String mDevMacAddr;
	int mRequestType;

	public static final int WIFI_P2P_REQ_DISCOVER			= 0;
	public static final int WIFI_P2P_REQ_CONNECT			= 1;
	public static final int WIFI_P2P_REQ_DISCONNECT			= 2;
	public static final int WIFI_P2P_REQ_CANCEL_CONNECT		= 3;

	public WifiP2PRequestMsg(int reqType, String devMacAddr) {
		mRequestType = reqType;
		mDevMacAddr = devMacAddr;
	}
}

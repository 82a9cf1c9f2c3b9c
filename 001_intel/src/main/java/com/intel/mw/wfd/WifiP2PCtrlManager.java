/*
 * Drives a Wi-Fi Direct link through Android's WifiP2pManager as a small state machine that a
 * main-looper channel and a Handler share. Construction opens the channel and posts a
 * peers-changed event. Events posted through sendMsgToHandler, and the results of requestPeers,
 * requestConnectionInfo and requestGroupInfo, come back into the handler and the listener
 * callbacks implemented here. mState moves between idle, connecting, connected and disconnecting,
 * and peer results recompute it from two address lists: devices with a connect in progress and
 * devices seen connected. Connect requests made while connecting or disconnecting are queued and
 * replayed after connection changes, and startListening must precede stopListening, which drops
 * the lists, handler and manager.
 */
package com.intel.mw.wfd;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.intel.stc.utility.StcLog;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

/**
 * Each request call passes this object as its listener, so peer, connection and group results
 * arrive in onPeersAvailable, onConnectionInfoAvailable and onGroupInfoAvailable below.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
public class WifiP2PCtrlManager implements WifiP2pManager.ChannelListener,
										   WifiP2pManager.PeerListListener,
										   WifiP2pManager.ConnectionInfoListener,
										   WifiP2pManager.GroupInfoListener,
										   WifiP2PPlatformEvent {

	public static final String TAG = "WFD-C3";

	private WifiP2pManager mP2PManager;
	private WifiP2pManager.Channel mP2PChannel = null;

	private Context mContext = null;
	private BroadcastReceiver mP2PListener = null;

	private WifiP2PPlatformHelper mP2PHelper = null;

	/**
	 * State of this device's own link, not of any single peer; translateDeviceStatus also reuses
	 * these values to say how a peer's address should move between the two device lists.
	 */
	enum P2PStates {
		P2P_STATE_IDLE,
		P2P_STATE_CONNECTING,
		P2P_STATE_CONNECTED,
		P2P_STATE_DISCONNECTING,
	};

	/**
	 * Read and written only through the synchronized getState and setState, so every access locks
	 * on this object.
	 */
	P2PStates mState = P2PStates.P2P_STATE_IDLE;

	/**
	 * Holds connect requests that arrive while the state is connecting or disconnecting; guarded
	 * by mRequestQLock and drained one entry per queue event.
	 */
	private Vector<WifiP2PRequestMsg> mRequestQ = null;

	private Object mRequestQLock = null;
	/**
	 * Private copy of the local device, filled from the first my-device-info event and then
	 * updated only in name and address.
	 */
	private WifiP2pDevice myDeviceInfo = null;

	/**
	 * Null until onConnectionInfoAvailable runs and again after cleanupConnInfo; while it is set,
	 * connect refuses to proceed unless this device is group owner.
	 */
	private WifiP2pInfo mConnInfo = null;

	/**
	 * Snapshot of the last peer list, replaced as a whole under mDeviceListLock on every
	 * onPeersAvailable.
	 */
	private WifiP2pDeviceList mDeviceList = null;

	private Object mDeviceListLock = null;

	/**
	 * Static, so it is shared by every instance; set on the first my-device-info event and cleared
	 * when P2P is disabled, and it gates both platform load/unload and the cleanup done on
	 * disconnection.
	 */
	private static boolean isPlatformActive = false;
	/**
	 * Lets one discovery start inside the minimum gap; every started discovery clears it and a
	 * handled disconnection sets it again.
	 */
	private boolean doDiscovery = true;

	/**
	 * Drops queued requests and both device lists together with group and connection info and the
	 * remote address, leaving the state to the caller.
	 */
	private void cleanupConnInfo() {
		StcLog.debug("STCSDK", TAG, "cleanupConnInfo Entry");
		synchronized (mRequestQLock) {
			if (mRequestQ != null) {
				mRequestQ.removeAllElements();
			}
		}
		synchronized (mProssConnDvcLock) {
			if (mProcessedDevices != null) {
				mProcessedDevices.removeAllElements();
			}
			if (mConnectedDevices != null) {
				mConnectedDevices.removeAllElements();
			}
		}

		mGroupInfo = null;
		mConnInfo = null;
		currRemoteMacAddr = null;
	}

	/**
	 * Used after a failed connect: it forgets every in-progress address, not just the failed one,
	 * and falls back to connected when any device is still in the connected list, otherwise to
	 * idle; queued requests are kept.
	 */
	private void clearAllPendingConnRequests() {
		P2PStates currState = P2PStates.P2P_STATE_IDLE;
		StcLog.debug("STCSDK", TAG, "clearAllPendingConnRequests Entry");
		synchronized (mProssConnDvcLock) {
			if ( mProcessedDevices != null ) {
				mProcessedDevices.removeAllElements();
			}
			if ( mConnectedDevices != null && mConnectedDevices.size() > 0) {
				currState = P2PStates.P2P_STATE_CONNECTED;
			}
		}
		setState(currState);
	}

	/**
	 * The no-argument WifiP2PHandler constructor binds the handler to the calling thread's looper,
	 * so the constructing thread needs one, and the peers request posted at the end runs only
	 * after the constructor returns, when the locks below already exist.
	 */
	public WifiP2PCtrlManager(Context context, WifiP2PPlatformHelper p2pHelper) {

		// save the context, and get a reference to manager.
		mContext = context;
		
		// save the p2p helper
		mP2PHelper = p2pHelper;
		mP2PManager = (WifiP2pManager) mContext
				.getSystemService(Context.WIFI_P2P_SERVICE);

		// initialize the channel once, when this object is constructed.
		mP2PChannel = mP2PManager.initialize(mContext,
				mContext.getMainLooper(), null);

		mRequestQ = new Vector<WifiP2PRequestMsg>();
		mProcessedDevices = new Vector<String>();
		mConnectedDevices = new Vector<String>();
		
		// Initialize the handler and the broadcast listener.
		mP2PHandler = new WifiP2PHandler();

		mP2PListener = new WifiP2PListener(this);

		mRequestQLock = new Object();
		mDeviceListLock = new Object();
		mProssConnDvcLock = new Object();
		
		Message msg = new Message();
		
		//Get the peers for the first time itself.
		StcLog.debug("STCSDK","WFD-C3", "getting peers at the start");
		
		msg.what = WIFI_P2P_PEERSCHANGED_EVT;
		sendMsgToHandler(msg);
	}

	/**
	 * Registers the receiver for state, peers, connection and this-device changes; it must be
	 * paired with stopListening, which unregisters it.
	 */
	public void startListening() {
		if (mP2PListener != null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
			filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
			filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
			filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
			mContext.registerReceiver(mP2PListener, filter);
		}
	}

	/**
	 * Returns false only when the manager is gone; skipped discoveries still return true. Example
	 * with the 300000 ms gap: last start at 1000000 and a call at 1100000 gives 1000000 > 800000,
	 * so it is inside the window with 200000 ms left and proceeds only if doDiscovery is set.
	 */
	public boolean discoverPeers() {

		StcLog.debug("STCSDK", TAG, "discoverPeers entry ");

		if (mP2PManager == null) {
			StcLog.error("STCSDK", TAG, "discoverPeers: failed");
			return false;
		}
		// A discovery is only started from idle, so a link in progress is never disturbed by a
		// scan.
		if (getState() != P2PStates.P2P_STATE_IDLE) {
			StcLog.error("STCSDK", TAG, "discoverPeers: Currently not supported, While WFD connection is inprogress");
			return true;
		}

		if (lastDiscoveryInitTime > (System.currentTimeMillis() - minGapInDiscovery)) {
			StcLog.error("STCSDK", TAG, "discoverPeers: will not allow triggering of discovery for next " + 
						(minGapInDiscovery -  (System.currentTimeMillis() - lastDiscoveryInitTime)+" mili seconds"));
			if(!doDiscovery) {
				return true;
			}
		}

		// Clearing the flag here means a second call inside the gap is refused until a
		// disconnection sets it again.
		doDiscovery = false;
		lastDiscoveryInitTime = System.currentTimeMillis();

		// The action listener only reports whether the request was accepted; peers arrive later
		// through the peers-changed event and requestPeers.
		mP2PManager.discoverPeers(mP2PChannel, new ActionListener() {

			@Override
			public void onSuccess() {
				StcLog.debug("STCSDK", TAG, "Discovery Initiated");
			}

			@Override
			public void onFailure(int reasonCode) {
				StcLog.debug("STCSDK", TAG, "Discovery Failed : " + reasonCode);
			}
		});

		return true;
	}

	/**
	 * Moves to connecting before the request so concurrent connect calls are queued; the callbacks
	 * then settle the state at connected on success or back at idle on failure, and the return
	 * value only says the request was issued.
	 */
	public boolean createGroup() {
		if (mP2PManager == null || mP2PChannel == null ) {
			StcLog.error("STCSDK", TAG, "connect Failed : " + "mP2PManager/mP2PChannel is null");
			return false;
		}
		
		setState(P2PStates.P2P_STATE_CONNECTING);
		mP2PManager.createGroup(mP2PChannel, new ActionListener() {

			@Override
			public void onFailure(int reason) {
				StcLog.debug("STCSDK", TAG, "createGroup: onFailure SetState Called");
				setState(P2PStates.P2P_STATE_IDLE);
				StcLog.debug("STCSDK", TAG, "Group creation failed ");
			}

			@Override
			public void onSuccess() {
				StcLog.debug("STCSDK", TAG, "createGroup: onSuccess SetState Called");
				setState(P2PStates.P2P_STATE_CONNECTED);
				
				StcLog.debug("STCSDK", TAG, "Group is created Successfully ");
				
			}
		});
		return true;
	}
	
	/**
	 * Checks run in order: null address, missing manager, not group owner of an existing group,
	 * then duplicate address. The address is added to the processed list before queuing or
	 * sending, so a queued request already counts as in progress and checkIfConnected rejects
	 * repeats.
	 */
	public boolean connect(final String deviceAddr) {

		if (deviceAddr == null) {
			StcLog.error("STCSDK", TAG, "connect Failed : " + "deviceAddr is null");
			return false;
		}
		StcLog.debug("STCSDK", TAG,"connect entry : " + deviceAddr);
		
		if (mP2PManager == null || mP2PChannel == null ) {
			StcLog.error("STCSDK", TAG, "connect Failed : " + "mP2PManager/mP2PChannel is null");
			return false;
		}
		
		if(mConnInfo != null) {
			if(!mConnInfo.isGroupOwner) {
				StcLog.debug("STCSDK", TAG, "Cannot Invite remote session to Join as iam not Group Owner");
				return false;
			}
		} else {
			StcLog.debug("STCSDK", TAG, "mConnection info is null");
		}

		//Check if it is already in progress.
		if(checkIfConnected(deviceAddr)) {
			StcLog.error("STCSDK", TAG, "connect : Already Processed this device :" + deviceAddr);
			return false;
		} else {
			addDeviceToProcessedQ(deviceAddr);
		}

		// Both idle and connected accept a new connect at once, which lets a group owner invite
		// more peers; only connecting and disconnecting defer the request.
		if(getState() != P2PStates.P2P_STATE_IDLE && getState() != P2PStates.P2P_STATE_CONNECTED) {
			StcLog.debug("STCSDK", TAG,"WifiP2PCtrlManager is not idle, Adding request to Queue");
			WifiP2PRequestMsg msg = new WifiP2PRequestMsg(WifiP2PRequestMsg.WIFI_P2P_REQ_CONNECT,deviceAddr);
			synchronized (mRequestQLock) {
				mRequestQ.add(msg);	
			}
			return true;
		}
		// Remembered so the later connected event can add this address to the connected list.
		currRemoteMacAddr = deviceAddr;

		WifiP2pConfig config = new WifiP2pConfig();

		Random rand = new Random();

		config.deviceAddress = deviceAddr;
		config.wps.setup = WpsInfo.PBC;
		//Randomize the intent value between 5 and 14
		config.groupOwnerIntent = 5 + rand.nextInt(10);

		StcLog.debug("STCSDK", TAG, "connect : Intent selected  " +config.groupOwnerIntent) ;
		
		mP2PManager.connect(mP2PChannel, config, new ActionListener() {
			@Override
			public void onSuccess() {
				StcLog.debug("STCSDK", TAG, 
						"connected to p2p device soon will receive the BCAST ");
				// Success only means the framework accepted the request; the connection broadcast
				// later moves the state to connected.
				setState(P2PStates.P2P_STATE_CONNECTING);
			}

			@Override
			public void onFailure(int errorCode) {
				StcLog.error("STCSDK", TAG, "Failed to connect to device : "
						+ deviceAddr + ", reason : " + errorCode);
				// Discovery restarted here is still subject to the idle check and the gap throttle
				// in discoverPeers.
				clearAllPendingConnRequests();
				StcLog.debug("STCSDK", TAG,"connect onFailure: triggering discovery");
				discoverPeers();
			}
		});
		return true;
	}

	/**
	 * Removes the group only when connected or connecting and otherwise does nothing, yet returns
	 * true in both cases. The state stays disconnecting until the disconnection event is handled.
	 */
	public boolean disconnect() {
		P2PStates currentState = getState();
		StcLog.debug("STCSDK", TAG, "disconnect entry");

		if (mP2PManager == null || mP2PChannel == null) {
			StcLog.error("STCSDK", TAG, "disconnect Failed : " + "mP2PManager/mP2PChannel is null");
			return false;
		}

		if(currentState == P2PStates.P2P_STATE_CONNECTED || 
			currentState == P2PStates.P2P_STATE_CONNECTING) {
			setState(P2PStates.P2P_STATE_DISCONNECTING);
			mP2PManager.removeGroup(mP2PChannel, new ActionListener() {

				@Override
				public void onFailure(int reasonCode) {

					StcLog.debug("STCSDK", TAG, "disconnect failed. Reason :" + reasonCode);

				}

				@Override
				public void onSuccess() {

					StcLog.debug("STCSDK", TAG, "disconnect Success");

				}

			});
		}

		return true;
	}

	/**
	 * Ends use of this object: besides unregistering the receiver it drops the queue, both lists,
	 * the handler, context and manager, after which discoverPeers, connect and disconnect return
	 * false.
	 */
	public void stopListening() {
		StcLog.debug("STCSDK", TAG, "stopListening entry");
		if (mP2PListener != null) {
			StcLog.debug("STCSDK", TAG, "stopListening Success");
			mContext.unregisterReceiver(mP2PListener);
			mP2PListener = null;
		}

		synchronized (mRequestQLock) {
			if (mRequestQ != null) {
				mRequestQ.removeAllElements();
				mRequestQ = null;
			}
		}
		synchronized (mProssConnDvcLock) {
			if (mProcessedDevices != null) {
				mProcessedDevices.removeAllElements();
				mProcessedDevices = null;
			}
			if (mConnectedDevices != null) {
				mConnectedDevices.removeAllElements();
				mConnectedDevices = null;
			}
		}

		mP2PHandler = null;
		mContext = null;
		mConnInfo = null;
		mP2PManager = null;
	}

	private synchronized void setState(P2PStates state) {
		StcLog.debug("STCSDK", TAG, "setState : " + state);
		mState = state;
	}
	/**
	 * Also logs the sizes of both device lists while holding their lock.
	 */
	private synchronized P2PStates getState() {
		P2PStates state = mState;
		StcLog.debug("STCSDK", TAG, "getState : " + state);
		synchronized (mProssConnDvcLock) {
			StcLog.debug("STCSDK", TAG, "Processed Queue Size [" + mProcessedDevices.size());
			StcLog.debug("STCSDK", TAG, "Connected Queue Size [" + mConnectedDevices.size());
		}
		return state;
	}

	/**
	 * Dispatches the event codes posted to it; for state and connection events arg1 equal to 1
	 * means enabled or connected and any other value means disabled or disconnected.
	 */
	public class WifiP2PHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			StcLog.debug("STCSDK", TAG,
					"WifiP2PHandler: handleMessage : event[ " + msg.what + " ]");
			switch (msg.what) {
			case WIFI_P2P_STATE_EVT:
				if (msg.arg1 == 1) {
					StcLog.debug("STCSDK", TAG, "P2P is Enabled");

				} else {
					StcLog.debug("STCSDK", TAG, "P2P is Disabled");
					// Unloading happens only once per active period because the flag is cleared
					// afterwards; a disable event before any device info does nothing.
					if (isPlatformActive) {
						StcLog.debug("STCSDK", TAG, "Send the platform changed event to the CCF");
						WifiP2PPlatformHelper.UnloadPlatform();
						WifiP2PPlatformHelper.sendPlatformChanged();
						isPlatformActive = false;
					}
				}
				break;
			case WIFI_P2P_PEERSCHANGED_EVT:
				requestPeers();
				break;
			case WIFI_P2P_CONNECTION_EVT:
				if (msg.arg1 == 1) {
					StcLog.debug("STCSDK", TAG, "P2P is Connected");
					// currRemoteMacAddr holds the address of the last connect sent since the connection
					// info was cleared, so an incoming connection with none adds nothing to the
					// connected list.
					if (currRemoteMacAddr != null) {
						StcLog.debug("STCSDK", TAG,"Adding device to Connected Queue: " +currRemoteMacAddr);
						addDeviceToConnectedQ(currRemoteMacAddr);
					}
					setState(P2PStates.P2P_STATE_CONNECTED);
					// Connection and group details arrive asynchronously in
					// onConnectionInfoAvailable and onGroupInfoAvailable, so mConnInfo may still
					// be stale right after this event.
					mP2PManager.requestConnectionInfo(mP2PChannel,
							WifiP2PCtrlManager.this);

					mP2PManager.requestGroupInfo(mP2PChannel,
							WifiP2PCtrlManager.this);
					synchronized (mRequestQLock) {

						//send the android event when activated
						if(mRequestQ.isEmpty() && isAllDevicesConnected()) {
							StcLog.debug("STCSDK", TAG,"All Devices Connected and Queue is Empty");
						} else {
							StcLog.debug("STCSDK", TAG,"This device connected and No of Devices in Queue is  " + mRequestQ.size());
						}
						WifiP2PPlatformHelper.sendPlatformChanged();
					}
				} else {
					StcLog.debug("STCSDK", TAG, "P2P is Disconnected");
					// Reaching the first branch means the state is idle, which the event simply
					// keeps; in the other branch the cleanup runs only while the platform is
					// active, otherwise the state is left unchanged.
					if(getState() != P2PStates.P2P_STATE_DISCONNECTING && 
					getState() != P2PStates.P2P_STATE_CONNECTED && 
					getState() != P2PStates.P2P_STATE_CONNECTING) {
						StcLog.debug("STCSDK", TAG,"P2P received Initial Disconnected Event!!!!");
						setState(P2PStates.P2P_STATE_IDLE);
					} else {
						StcLog.debug("STCSDK", TAG,"P2P Previously Connected Now Disconnecting!!!!");
						if (isPlatformActive) {
							setState(P2PStates.P2P_STATE_IDLE);
							cleanupConnInfo();
							WifiP2PPlatformHelper.sendPlatformChanged();
							//Group Disconnected, retry again
							StcLog.debug("STCSDK", TAG,"WIFI_P2P_CONNECTION_EVT disconnected: triggering discovery");
							// Setting the flag first lets this discovery start even inside the
							// minimum gap.
							doDiscovery = true;
							discoverPeers();
						}
					}
				}
				// Runs after both connected and disconnected events, posting one queue event; each
				// queue event handles a single request, which may queue itself again if the state
				// is still busy.
				synchronized (mRequestQLock) {
					if (mRequestQ != null && !mRequestQ.isEmpty()) {
						StcLog.debug("STCSDK", TAG, "Request Queue has Pending Requests");
						mP2PHandler
								.sendEmptyMessage(WIFI_P2P_QUEUE_EVT);
					}
				}
				break;
			case WIFI_P2P_MYDEVICEINFO_EVT:

				// A null device still activates the platform below, so the first event of this
				// type loads it either way.
				WifiP2pDevice device = (WifiP2pDevice) msg.obj;
				if (device != null) {

					StcLog.debug("STCSDK", TAG, "MY Wifi Direct Device Info:  " + device.toString());
					StcLog.debug("STCSDK", TAG, "MY Wifi Direct Device Info: Device Addr:  - "+ device.deviceAddress);
					StcLog.debug("STCSDK", TAG, "MY Wifi Direct Device Info: Device Name:  - "+ device.deviceName);
					StcLog.debug("STCSDK", TAG, "MY Wifi Direct Device Info: Device Status:  - "+ getDeviceStatus(device.status));
					updateMyDeviceInfo(device);
					if(WifiP2pDevice.FAILED == device.status) {
						StcLog.debug("STCSDK", TAG, "WIFI_P2P_MYDEVICEINFO_EVT failed: triggering discovery");
						discoverPeers();
					}
				} else {
					StcLog.debug("STCSDK", TAG, "My Device Address is Null");
				}

				if (!isPlatformActive) {
					isPlatformActive = true;
					WifiP2PPlatformHelper.LoadPlatform();
					WifiP2PPlatformHelper.sendPlatformChanged();
				}

				break;
			case WIFI_P2P_QUEUE_EVT:
				StcLog.debug("STCSDK", TAG, "Processing the Requests");
				processQueuedRequests();
				break;
			default:
				StcLog.error("STCSDK", TAG, "Unknow Message its an Error");
				break;
			}
		}
	}

	private WifiP2PHandler mP2PHandler = null;

	/**
	 * Copies the device on first use; later events update only name and address, so other fields
	 * such as status keep the values of the first copy.
	 */
	private void updateMyDeviceInfo(WifiP2pDevice device) {

		StcLog.debug("STCSDK", TAG,"updateMyDeviceInfo Entry");

		if (device != null) {
			if (myDeviceInfo == null) {
				myDeviceInfo = new WifiP2pDevice(device);
			} else {
				if (device.deviceName != null) {
					StcLog.debug("STCSDK", TAG, "Device Name : " + device.deviceName);
					myDeviceInfo.deviceName = new String(device.deviceName);
				}

				if (device.deviceAddress != null) {
					StcLog.debug("STCSDK", TAG, "Device Address : " + device.deviceAddress);
					myDeviceInfo.deviceAddress = new String(device.deviceAddress);
				}
			}
		}
	}

	public String getMyP2PDeviceAddr() {

		StcLog.debug("STCSDK", TAG, "getMyP2PAddress Entry");

		if (myDeviceInfo != null) {
			StcLog.debug("STCSDK", TAG, "Extracted Address Successfully");
			return myDeviceInfo.deviceAddress;
		}
		return null;
	}

	/**
	 * Returns null until connection info has arrived, and also when no interface display name
	 * contains "p2p" or when the interface list cannot be read.
	 */
	public String getMyP2PIPAddr() {

		StcLog.debug("STCSDK", TAG, "getMyP2PIPAddress Entry");

		if (mConnInfo!= null) {
			StcLog.debug("STCSDK", TAG, "Extracted WFD IPAddress Successfully");
			try {
				StcLog.debug("STCSDK", TAG, "Full list of Network Interfaces:");
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
						.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					StcLog.info("STCSDK", TAG, "    " + intf.getName() + " "
							+ intf.getDisplayName());
					// Only the first interface whose display name contains "p2p" is checked; its
					// first non-wildcard IPv4 address is returned.
					if (intf.getDisplayName().toLowerCase().contains("p2p")) {
						for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
								.hasMoreElements();) {
							InetAddress inetAddress = enumIpAddr.nextElement();
							
							StcLog.debug("STCSDK", TAG, " WFD IPAddress :      " +inetAddress.toString());							
							// Wildcard and IPv6 addresses are skipped, so only an IPv4 address
							// such as one assigned to the group interface is returned.
							if (!inetAddress.isAnyLocalAddress() && inetAddress instanceof Inet4Address) {
								StcLog.debug("STCSDK", TAG,
										"got ipv4 , ip = "
												+ inetAddress.getHostAddress());
								return inetAddress.getHostAddress();
							}
						}
						// only the first p2p interface is checked
						return null;
					}
				}
			} catch (SocketException ex) {
				StcLog.debug("STCSDK", TAG, " (error retrieving network interface list)");
			}
		}
		return null;
	}

	public String getDeviceList() {

		return null;
	}

	/**
	 * Returned without taking mDeviceListLock; null until the first peer result.
	 */
	public WifiP2pDeviceList getP2PDeviceList() {

		return mDeviceList;
	}

	/**
	 * Stored as delivered; connect later reads its isGroupOwner flag to decide whether more peers
	 * may be invited.
	 */
	public void onConnectionInfoAvailable(WifiP2pInfo info) {

		StcLog.debug("STCSDK", TAG, "onConnectionInfoAvailable entry");
		mConnInfo = info;

		StcLog.debug("STCSDK", TAG, "Iam a Group Owner : "
				+ mConnInfo.isGroupOwner + ", Group Formation success : "
				+ mConnInfo.groupFormed + ", Group Owner address : "
				+ (mConnInfo.groupOwnerAddress == null ? null : mConnInfo.groupOwnerAddress.getHostAddress()));
	}

	public void onPeersAvailable(WifiP2pDeviceList peers) {
		Collection<WifiP2pDevice> devList = null;
		StcLog.debug("STCSDK", TAG, "onPeersAvailable entry");

		synchronized(mDeviceListLock) {
			// A copy is kept, so later changes to the framework's list do not affect mDeviceList.
			mDeviceList = new WifiP2pDeviceList(peers);
			try {
				devList = mDeviceList.getDeviceList();
			} catch(Exception e) {
				StcLog.error("STCSDK", TAG," Exception -> Problem getting the list of devices");
			}
		}

		if ( devList != null) {
			// An empty peer list while connecting means the attempt is lost: the group is removed,
			// all lists are cleared and discovery restarts.
			if ( (devList.size() == 0) && (getState() == P2PStates.P2P_STATE_CONNECTING)) {
				// No peers while connecting: reset the connection state and restart discovery.
				StcLog.debug("STCSDK", TAG,"onPeersAvailable: Error Occurred, triggering discovery & Cancelling Connection");
				disconnect();
				cleanupConnInfo();
				setState(P2PStates.P2P_STATE_IDLE);
				discoverPeers();
			}
			// Runs even after the reset above, so the peer statuses and validateStatusOfThisDevice
			// still decide the final state.
			Iterator<WifiP2pDevice> elem = devList.iterator();
			StcLog.debug("STCSDK", TAG, "Devices found---------------->");
			while (elem.hasNext()) {
				WifiP2pDevice dev = elem.next();
				// Each peer's status moves its address between the lists; for example an invited
				// peer maps to connecting and is taken out of the connected list and into the
				// processed list.
				changeStatusOfDevice(dev.deviceAddress, translateDeviceStatus(dev.status));
				StcLog.debug("STCSDK", TAG, "Device Name : " + dev.deviceName);
				StcLog.debug("STCSDK", TAG, "Device Address : " + dev.deviceAddress);
				StcLog.debug("STCSDK", TAG, "Device Status : " + getDeviceStatus(dev.status));
			}
			// Recomputes this device's state from the list sizes, overriding any state set earlier
			// in this call.
			validateStatusOfThisDevice();
			StcLog.debug("STCSDK", TAG, "<---------------Devices found");
			StcLog.debug("STCSDK", TAG,"OnPeersAvailable Count : " +devList.size());
		} else {
			StcLog.debug("STCSDK", TAG, "<---------------No WFD Devices found!!!");
		}
	}

	@Override
	public void onChannelDisconnected() {
		StcLog.error("STCSDK", TAG, "onChannelDisconnected entry");
		
	}

	/**
	 * Skipped when the manager or helper is missing; results come back through onPeersAvailable.
	 */
	private void requestPeers() {
		if (mP2PManager == null || mP2PHelper == null) {

			StcLog.debug("STCSDK", TAG, "requestPeers entry: something is null ");
		} else {
			StcLog.debug("STCSDK", TAG, "requestPeers entry : ");
			mP2PManager.requestPeers(mP2PChannel, WifiP2PCtrlManager.this);
		}
		
	}

	/**
	 * Returns true even when the handler refuses the message; the real result is only logged.
	 */
	public boolean sendMsgToHandler (Message msg) {
		int retry = 0;
		
		boolean bReturn;
		
		StcLog.debug("STCSDK", TAG, "sendMsgToHandler: Entry");
		
		bReturn = mP2PHandler.sendMessage(msg);
		
		StcLog.debug("STCSDK", TAG, "sendMsgToHandler: result : " + bReturn);		
		return true;
	}

	/**
	 * Address of the last connect sent; the connected event adds it to the connected list, and
	 * cleanupConnInfo resets it.
	 */
	private String currRemoteMacAddr = null;

	/**
	 * Takes the oldest queued request, so requests are replayed first in, first out.
	 */
	private void processQueuedRequests() {

		WifiP2PRequestMsg msg = null;
		StcLog.debug("STCSDK", TAG, "processQueuedRequests: Entry");
		synchronized (mRequestQLock) {
			if (!mRequestQ.isEmpty()) {
				msg = mRequestQ.remove(0);
			}
		}
		if (msg != null) {
			StcLog.debug("STCSDK", TAG,
					"processQueuedRequests: Processing Queued Request : [" + msg.mRequestType + "]");
			if (msg.mRequestType == WifiP2PRequestMsg.WIFI_P2P_REQ_CONNECT) {
				// connect marked the device processed when it queued the request
				removeDeviceFromProcessedQ(msg.mDevMacAddr);
				connect(msg.mDevMacAddr);				
			} else if (msg.mRequestType == WifiP2PRequestMsg.WIFI_P2P_REQ_DISCOVER) {
				discoverPeers();
			} else {
				StcLog.error("STCSDK", TAG,"processQueuedRequests: Unhandled Request Msg : ["+ msg.mRequestType + " ]");
			}
		} else {
			StcLog.debug("STCSDK", TAG,
					"processQueuedRequests: Something wrong in adding Request to Queue");
		}
	}

	/**
	 * Text labels for peer status codes, used only in log lines.
	 */
	private static String getDeviceStatus(int deviceStatus) {
		StcLog.debug("STCSDK", TAG, "Peer status :" + deviceStatus);
		switch (deviceStatus) {
		case WifiP2pDevice.AVAILABLE:
			return "Available";
		case WifiP2pDevice.INVITED:
			return "Invited";
		case WifiP2pDevice.CONNECTED:
			return "Connected";
		case WifiP2pDevice.FAILED:
			return "Failed";
		case WifiP2pDevice.UNAVAILABLE:
			return "Unavailable";
		default:
			return "Unknown";

		}
	}

	/**
	 * Only invited and connected peers map to a busy state; available, failed, unavailable and
	 * unknown codes all map to idle, which drops the address from both lists.
	 */
	private static P2PStates translateDeviceStatus(int deviceStatus) {
		StcLog.debug("STCSDK", TAG, "Translating Peer status :" + deviceStatus);
		switch (deviceStatus) {
		case WifiP2pDevice.AVAILABLE:
			return P2PStates.P2P_STATE_IDLE;
		case WifiP2pDevice.INVITED:
			return P2PStates.P2P_STATE_CONNECTING;
		case WifiP2pDevice.CONNECTED:
			return P2PStates.P2P_STATE_CONNECTED;
		case WifiP2pDevice.FAILED:
			return P2PStates.P2P_STATE_IDLE;
		case WifiP2pDevice.UNAVAILABLE:
			return P2PStates.P2P_STATE_IDLE;
		default:
			return P2PStates.P2P_STATE_IDLE;
		}
	}

	/**
	 * Stored from the group-info callback and cleared by cleanupConnInfo.
	 */
	private WifiP2pGroup mGroupInfo = null;
	public void onGroupInfoAvailable(WifiP2pGroup group) {
		StcLog.debug("STCSDK", TAG, "onGroupInfoAvailable Entry");
		mGroupInfo = group;
	}

	/**
	 * Start time in milliseconds of the last discovery; 0 puts the very first call outside the
	 * gap.
	 */
	private long lastDiscoveryInitTime = 0;
	/**
	 * 300000 ms, that is five minutes between discovery starts unless doDiscovery is set.
	 */
	private final long minGapInDiscovery = 300000;

	/**
	 * Processed holds addresses with a connect sent or an invitation in progress; connected holds
	 * addresses seen connected. The add methods compare case-insensitively and skip duplicates.
	 */
	private Vector<String> mProcessedDevices = null;
	private Vector<String> mConnectedDevices = null;

	/**
	 * One lock guards both device lists, so moving an address between them and reading both sizes
	 * is done under the same monitor.
	 */
	private Object mProssConnDvcLock = null;

	/**
	 * Removes only the first case-insensitive match and reports whether one was found.
	 */
	private boolean removeDeviceFromProcessedQ(String address) {
		boolean bFound = false;
		synchronized (mProssConnDvcLock) {
			for ( int i=0; i < mProcessedDevices.size(); i++ ){
				if (mProcessedDevices.get(i).equalsIgnoreCase(address)) {
					mProcessedDevices.remove(i);
					StcLog.debug("STCSDK", TAG, "Device [" + address + "] Removed from mProcessedDevices List");
					bFound = true;
					break;
				}
			}
		}

		if (!bFound) {
			StcLog.debug("STCSDK", TAG, "Device [" + address + "] Not in mProcessedDevices List");
		}
		return bFound;
	}

	/**
	 * Scans the whole list, removing case-insensitive matches, and reports whether any was found.
	 */
	private boolean removeDeviceFromConnectedQ(String address) {
		boolean bFound = false;
		synchronized (mProssConnDvcLock) {
			for ( int i=0; i < mConnectedDevices.size(); i++ ){
				if (mConnectedDevices.get(i).equalsIgnoreCase(address)) {
					mConnectedDevices.remove(i);
					StcLog.debug("STCSDK", TAG, "Device [" + address + "] Removed from mConnectedDevices List");
					bFound = true;
				}
			}
		}
		StcLog.debug("STCSDK", TAG, "Device [" + address + "] Not in mConnectedDevices List");
		return bFound;
	}

	/**
	 * Adds the address only if no case-insensitive match is present; returns true either way.
	 */
	private boolean addDeviceToProcessedQ(String address) {		
		boolean bFound = false;
		synchronized (mProssConnDvcLock) {
			for ( int i=0; i < mProcessedDevices.size(); i++ ){
				if (mProcessedDevices.get(i).equalsIgnoreCase(address)) {
					bFound = true;
					break;
				}
			}

			if (!bFound) {
				StcLog.debug("STCSDK", TAG, "Device [" + address + "] Connected but not in Processed Devices List, So adding");
				mProcessedDevices.add(address);
			} else {
				StcLog.debug("STCSDK", TAG, "Device [" + address + "] Already in Processed Devices List");
			}
		}
		return true;
	}

	/**
	 * Same rule as addDeviceToProcessedQ, applied to the connected list.
	 */
	private boolean addDeviceToConnectedQ(String address) {
		boolean bFound = false;
		synchronized (mProssConnDvcLock) {
			for ( int i=0; i < mConnectedDevices.size(); i++ ){
				if (mConnectedDevices.get(i).equalsIgnoreCase(address)) {
					bFound = true;
					break;
				}
			}

			if (!bFound) {
				StcLog.debug("STCSDK", TAG, "Device [" + address + "] Connected but not in Connected Devices List, So adding");
				mConnectedDevices.add(address);
			} else {
				StcLog.debug("STCSDK", TAG, "Device [" + address + "] Already in Connected Devices List");
			}
		}
		return true;
	}

	/**
	 * Counts only, not addresses: an empty processed list gives true, as for an accepted incoming
	 * invitation; otherwise for example 2 processed and 1 connected gives false and 2 and 2 gives
	 * true.
	 */
	private boolean isAllDevicesConnected() {
		int reqCount = 0, grpCount = 0;

		synchronized (mProssConnDvcLock) {
			reqCount = mProcessedDevices.size();
			grpCount = mConnectedDevices.size();
		}

		StcLog.debug("STCSDK", TAG, "isAllDevicesConnected: RequestCount [" + reqCount + "], groupCount [" + grpCount + "]");

		if (reqCount == 0) {
			StcLog.debug("STCSDK", TAG, "Incoming Invitation Accepted and Connected");
			return true;
		}

		if (reqCount != grpCount) {
			return false;
		}

		return true;
	}

	/**
	 * True when the address, compared case-insensitively, is in either list; a null list counts as
	 * empty, and the connected list is searched only when the processed list had no match.
	 */
	private boolean checkIfConnected(String mac) {

		boolean bFound = false;
		
		StcLog.error("STCSDK", TAG, "checkIfConnected : " + mac);

		synchronized (mProssConnDvcLock) {
			
			if(mProcessedDevices != null) {
				int size = mProcessedDevices.size();
				String p = null;
				StcLog.error("STCSDK", TAG, "checkIfConnected :Processed Devices Count : " + size);
				for ( int i=0; i < size; i++ ){
					StcLog.error("STCSDK", TAG, "LIST: Processed Device List Size : " + mProcessedDevices.size());
					p = mProcessedDevices.get(i);
					if(p != null) {
						StcLog.error("STCSDK", TAG, "LIST: Processed Device : " + p);
						if (mProcessedDevices.get(i).equalsIgnoreCase(mac)) {
							bFound = true;
						}
					}
				}
			} else {
				StcLog.error("STCSDK", TAG, "checkIfConnected : mProcessedDevices is null");
			}

			if (!bFound && mConnectedDevices != null) {
				int size = mConnectedDevices.size();
				String p = null;
				StcLog.error("STCSDK", TAG, "checkIfConnected :Connected Devices Count : " + size);
				for ( int i=0; i < size; i++ ){
					StcLog.error("STCSDK", TAG, "LIST: Connected Device List Size : " + mConnectedDevices.size());
					p = mConnectedDevices.get(i);
					if(p != null) {
						StcLog.error("STCSDK", TAG, "LIST: Connected Device : " + p);
						if (mConnectedDevices.get(i).equalsIgnoreCase(mac)) {
							bFound = true;
						}
					}
				}
			} else {
				StcLog.error("STCSDK", TAG, "checkIfConnected : mConnectedDevices is null");
			}
		}

		return bFound;
	}

	/**
	 * Empty processed and connected lists give idle, only connected entries give connected, and
	 * any processed entry gives connecting whether or not some devices are connected.
	 */
	private void validateStatusOfThisDevice() {
		
		// lock both device lists together
		synchronized (mProssConnDvcLock) {
			if (0 == mProcessedDevices.size()) {
				if (0 == mConnectedDevices.size()) {
					StcLog.debug("STCSDK", TAG, "validateStatusOfThisDevice No device in both the list, this device state will be changed to idle");
					setState(P2PStates.P2P_STATE_IDLE);
				} else {
					StcLog.debug("STCSDK", TAG, "validateStatusOfThisDevice No device in processed list, this device state will be changed to connected");
					setState(P2PStates.P2P_STATE_CONNECTED);
				}
			} else {
				if (0 == mConnectedDevices.size()) {
					StcLog.debug("STCSDK", TAG, "validateStatusOfThisDevice No device in connected list, this device state will be changed to connecting");
					setState(P2PStates.P2P_STATE_CONNECTING);
				} else {
					StcLog.debug("STCSDK", TAG, "validateStatusOfThisDevice devices present in both list, this device state will be changed to connecting");
					setState(P2PStates.P2P_STATE_CONNECTING);
				}
			}
		}
	}

	/**
	 * Idle drops the address from both lists, connecting moves it to the processed list, and
	 * connected or disconnecting moves it to the connected list.
	 */
	private void changeStatusOfDevice(String address, P2PStates state) {
		switch(state) {
			case P2P_STATE_IDLE:
				removeDeviceFromProcessedQ(address);
				removeDeviceFromConnectedQ(address);
			break;

			case P2P_STATE_CONNECTING:
				removeDeviceFromConnectedQ(address);
				addDeviceToProcessedQ(address);
			break;

			case P2P_STATE_DISCONNECTING:
			case P2P_STATE_CONNECTED:
				removeDeviceFromProcessedQ(address);
				addDeviceToConnectedQ(address);
			break;

			default:
			break;
		}
	}
}

/*
 * Static facade over Wi-Fi Direct, alongside native entry points in the AFE and STC libraries.
 * initializePlatform admits the device only when the SDK level is at least 14 and the model passes
 * the whitelist check. It then makes sure the calling thread has a looper, confirms the system P2P
 * service exists, creates the singleton (whose constructor stores a new WifiP2PCtrlManager in a
 * static field) and starts listening. The remaining calls delegate to that manager and return
 * false or null while it is unset, before initialization or after deinitializePlatform.
 */
package com.intel.mw.wfd;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Looper;

import com.intel.stc.utility.StcLog;

import java.io.File;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
public class WifiP2PPlatformHelper {

	// Tag
	public static final String TAG = "WFD-C3";

	// Singleton instance
	private static WifiP2PPlatformHelper mSingleInstance;

	// System Context
	private static Context mContext;

	// P2P control manager
	private static WifiP2PCtrlManager mP2PCtrlMgr;

	// ICS SDK levels
	private final static int SDK_LEVEL_ICS_MIN = 14;
	private final static int SDK_LEVEL_ICS_MAX = 15;

	// WFD White list file
	private final static String WFD_MODEL_WHITELIST = "/wfdwhitelist.xml";

	// WFD Wildcard model string
	// WFD should be enabled with or without whitelist if this file exists
	private final static String WFD_WHITELIST_WILDCARD = "sdcard/Intel/nowfdwhitelist";

	// model attribute
	private final static int WFD_WHITELIST_ATTR_MODEL = 0;

	static {
		System.loadLibrary("AFE");
		System.loadLibrary("STC");
	}

	public static native int LoadPlatform();

	public static native int UnloadPlatform();

	public static native int sendPlatformChanged();

	/**
	 * Reached only through getInstance; it replaces the static context and control manager, which
	 * the static methods then use.
	 */
	private WifiP2PPlatformHelper(Context ctx) {
		StcLog.debug("STCSDK", TAG, "WifiP2PPlatformHelper(): Initializing Instance");
		mContext = ctx;
		mP2PCtrlMgr = new WifiP2PCtrlManager(ctx, this);
	}

	/**
	 * The context matters only on the first call; later calls return the existing instance
	 * whatever ctx they pass.
	 */
	public static WifiP2PPlatformHelper getInstance(Context ctx) {
		if (mSingleInstance == null) {
			synchronized (WifiP2PPlatformHelper.class) {
				if (mSingleInstance == null) {
					StcLog.debug("STCSDK", TAG,
							"getInstance(): First time getInstance was invoked!");
					mSingleInstance = new WifiP2PPlatformHelper(ctx);
				}
			}
		}

		return mSingleInstance;
	}

	public static boolean initializePlatform(Context ctx) {
		// First check if device is disabled or not
		// and later proceed with intializing the stack

		StcLog.debug("STCSDK", TAG, "initializePlatform(): Entry "
				+ "Current OS [" + Build.VERSION.SDK_INT + "]");

		boolean isSdkLevelValidForWFD = false;
		boolean isAllowedWFD = false;

		// Sanity check whether Application context is not null
		if (ctx == null) {
			StcLog.debug("STCSDK", TAG, "initializePlatform: failed, context is null");
			return false;
		}

		// check SDK level
		if (Build.VERSION.SDK_INT >= SDK_LEVEL_ICS_MIN) {
			isSdkLevelValidForWFD = true;
		}
		else {
			isSdkLevelValidForWFD = false;
		}

		// Check if device is allowed or not
		isAllowedWFD = allowWFD(ctx);

		if (isSdkLevelValidForWFD && isAllowedWFD) {
			try {
				// Looper.prepare throws when the thread already has a looper, as the main thread
				// does; the exception is logged and setup goes on.
				Looper.prepare();
			} catch (Exception e) {
				StcLog.log("STCSDK", TAG, "looper already exists");
			}
			// Get the Wifi Direct Manager
			StcLog.log("STCSDK", TAG, "SDK level may have WFD API Support");
			String strContext = Context.WIFI_P2P_SERVICE;

			if (strContext == null) {
				StcLog.error("STCSDK", TAG, "Context P2PService is null");
			}
			else {
				strContext = Context.WIFI_P2P_SERVICE;
			}

			// Get the system WFD Manager
			WifiP2pManager p2pManager = (WifiP2pManager) ctx
					.getSystemService(strContext);

			// getSystemService returns null when the platform offers no P2P service; in that case
			// no instance is created and nothing listens.
			if (p2pManager == null) {
				StcLog.log("STCSDK", TAG, "Platform Doesnot support WFD");
				return false;
			}

			// Create the singleton instance of this class
			WifiP2PPlatformHelper.getInstance(ctx);

			// Start Listening for platform events
			mP2PCtrlMgr.startListening();
		}
		else {
			// Reached when the SDK level is too low or the model is not allowed.
			StcLog.error("STCSDK", TAG, "Platform Doesnot support WFD");

			return false;
		}

		return true;
	}

	public static boolean discoverPeers() {
		StcLog.debug("STCSDK", TAG, "discoverPeers(): Entry");

		// Null until initializePlatform succeeds and again after deinitializePlatform, so callers
		// get false instead of an exception.
		if (mP2PCtrlMgr == null) {
			StcLog.debug("STCSDK", TAG, "discoverPeers: mP2PCtrlMgr is null");
			return false;
		}

		return mP2PCtrlMgr.discoverPeers();
	}

	public static boolean connect(String devMacAddr) {

		// A null address is rejected before it is logged or passed on.
		if (devMacAddr == null) {
			StcLog.debug("STCSDK", TAG, "connect: devMacAddr is null");
			return false;
		}

		StcLog.debug("STCSDK", TAG, "connect(): Entry : " + devMacAddr);

		if (mP2PCtrlMgr == null) {
			StcLog.debug("STCSDK", TAG, "connect: mP2PCtrlMgr is null");
			return false;
		}

		return mP2PCtrlMgr.connect(devMacAddr);
	}

	public static boolean disconnect() {
		StcLog.debug("STCSDK", TAG, "disconnect(): Entry");

		if (mP2PCtrlMgr == null) {
			StcLog.debug("STCSDK", TAG, "disconnect: mP2PCtrlMgr is null");
			return false;
		}

		return mP2PCtrlMgr.disconnect();
	}

	public static boolean deinitializePlatform() {
		StcLog.debug("STCSDK", TAG, "deinitializePlatform(): Entry");

		if (mP2PCtrlMgr == null) {
			StcLog.debug("STCSDK", TAG, "deinitializePlatform: mP2PCtrlMgr is null");
			return false;
		}

		// Listening stops before both statics are cleared, so a later initializePlatform builds a
		// fresh singleton and manager.
		mP2PCtrlMgr.stopListening();
		mP2PCtrlMgr = null;
		mSingleInstance = null;

		return true;
	}

	public static String getMyP2PDeviceAddr() {
		String devAddr = null;
		StcLog.debug("STCSDK", TAG, "getMyP2PDeviceAddr(): Entry");

		if (mP2PCtrlMgr == null) {
			StcLog.debug("STCSDK", TAG, "getMyP2PDeviceAddr: mP2PCtrlMgr is null");
			return null;
		}

		devAddr = mP2PCtrlMgr.getMyP2PDeviceAddr();
		return devAddr;
	}

	public static String getMyP2PIPAddr() {
		String ipAddr = null;
		StcLog.debug("STCSDK", TAG, "getMyP2PIPAddr(): Entry");

		if (mP2PCtrlMgr == null) {
			StcLog.debug("STCSDK", TAG, "getMyP2PIPAddr: mP2PCtrlMgr is null");
			return null;
		}

		ipAddr = mP2PCtrlMgr.getMyP2PIPAddr();
		return ipAddr;
	}

	public static WifiP2pDeviceList getP2PDeviceList() {
		WifiP2pDeviceList devList = null;

		if (mP2PCtrlMgr == null) {
			StcLog.debug("STCSDK", TAG, "getP2PDeviceList: mP2PCtrlMgr is null");
			return null;
		}

		devList = mP2PCtrlMgr.getP2PDeviceList();
		return devList;
	}

	// Function to create the groups
	public static boolean createGroup() {

		if (mP2PCtrlMgr == null) {
			StcLog.debug("STCSDK", TAG, "getP2PDeviceList: mP2PCtrlMgr is null");
			return false;
		}

		return mP2PCtrlMgr.createGroup();
	}

	public static boolean allowWFD(Context ctx) {
		// Need to do the check in the whitelist
		return isValidModelForWFD(ctx);
	}

	// Check for the whitelist by parsing the XML file
	private static boolean isValidModelForWFD(Context ctx) {
		// Stays false when ctx is null, the resource is absent, no element matches, or any
		// exception is thrown while parsing.
		boolean fRet = false;
		try {
			if (ctx == null) {
				StcLog.warn("STCSDK", TAG, "Application context not set!!!");
			}
			else {
				// A relative path, resolved against the process's current working directory; if
				// the file exists, the whitelist is not read at all.
				File f = new File(WFD_WHITELIST_WILDCARD);
				if (f.exists()) {
					return true;
				}
				XmlPullParser xpp = null;
				XmlPullParserFactory factory = XmlPullParserFactory
						.newInstance();
				factory.setValidating(false);
				xpp = factory.newPullParser();
				InputStream resXml = null;

				// Input stream for the XML file
				resXml = WifiP2PPlatformHelper.class
						.getResourceAsStream(WFD_MODEL_WHITELIST);

				// The leading slash makes getResourceAsStream look from the classpath root; a null
				// stream means no whitelist is packaged, and the result stays false.
				if (resXml != null) {
					xpp.setInput(resXml, null);
					// Advancing once moves past START_DOCUMENT, so the loop's first event is the
					// root element.
					xpp.next();
					int eventType = xpp.getEventType();
					StcLog.log("STCSDK", TAG, "Parsing wfdwhitelist");
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_TAG:
							if (xpp != null) {
								// Check if the model is in the whitelist
								if (xpp.getAttributeCount() > 0) {
									String tagAttrName = xpp
											.getAttributeName(WFD_WHITELIST_ATTR_MODEL);
									if (tagAttrName.contentEquals("Model")) {
										// now get the attribute value string
										String tagModelName = xpp
												.getAttributeValue(WFD_WHITELIST_ATTR_MODEL);
										if (tagModelName.contentEquals(Build.MODEL)) {
											StcLog.debug(
													"STCSDK",
													TAG,
													"Model Found in the WFD Whitelist");
											fRet = true;
										}
									}
								}
							}
							break;
						}
						// Stops at the first matching element; the stream is then closed below.
						if (fRet) {
							break;
						}

						// Move Next line to the pull parser
						eventType = xpp.next();
					}
					resXml.close();
				}// end of if

			}
		} catch (Exception e) {
			StcLog.error("STCSDK", TAG, "isValidModelForWFD", e);
		}

		return fRet;
	}

}

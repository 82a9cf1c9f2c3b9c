package com.intel.mw.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.IBluetooth;
import android.bluetooth.IBluetoothCallback;
import android.content.Context;
import android.content.IntentFilter;
import android.net.LocalSocket;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.ParcelUuid;
import android.os.RemoteException;
import android.util.Log;

import com.intel.mw.PlatformHelper;
import com.intel.stc.utility.StcLog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The <code>BluetoothHelper</code> class contains the native methods to 
 * start and stop Bluetooth listener and get details of current connected 
 * Bluetooth device information.
 * 
 */
public class BluetoothHelper {
  /** Tag which is appended in the log messages for bluetooth helper. */
  public static final String tag = "BLUETOOTH"; //$NON-NLS-1$

  /**
   * Called on bluetooth enabled.
   * 
   * @param socket The socket.
   */
  public static native void onEnabled(int socket);

  /**
   * Service UUID shared by the SDP record from addRecord, the listening socket in AcceptThread and
   * outgoing sockets in ConnectBluetoothJava. All three must use the same value to find each
   * other.
   */
  private static final UUID stcGuid = UUID.fromString("DD084D48-8472-44D9-92F8-DEC9403B7B98"); //$NON-NLS-1$

  /**
   * Fixed RFCOMM channel: the listening socket binds to it, and every queued device is given it as
   * m_channel.
   */
  private static final int DEFAULT_PORT = 26;

  private static final String BTH_WHITELIST = "/btwhitelist.xml"; //$NON-NLS-1$

  /**
   * Value indicating that we are in off mode for bluetooth discovery.
   */
  public static int MODE_OFF = 0;

  /**
   * Value indicating that we are in stopping mode for bluetooth discovery.
   */
  public static int MODE_STOPPING = 1;

  /**
   * Value indicating that we are in started mode for bluetooth discovery.
   */
  public static int MODE_STARTED = 2;

  static {
    // If either library cannot be loaded, class initialization fails and none of BluetoothHelper
    // can be used.
    System.loadLibrary("AFE");
    System.loadLibrary("STC");
  }

  /**
   * Each DiscoveredDevice stores the round it was last seen in. onDeviceDiscovered compares
   * against this value to queue a device at most once per round.
   */
  private static long s_discoveryRound = 0;

  /**
   * <p>Try to connect to the device using another java thread and waiting for its use.</p>
   * 
   * @param deviceUUID The device uuid address.
   * @param channel The channel for bluetooth connection.
   * 
   * @return the kickoff connection
   */
  public static native int kickoffConnection(String deviceUUID, int channel);

  /**
   * Native method to find whether the address corresponds to existing STC device.
   * 
   * @param deviceUUID The device uuid address.
   * 
   * @return the kickoff connection
   */
  public static native int checkExistingDevice(String deviceUUID);

  /**
   * This method returns if connection needs to be attempted with the device.
   * 
   * @param deviceUUID The device uuid address.
   * 
   * @return the kickoff connection
   */
  public static native int updateDevice(String deviceUUID);

  /**
   * Called when we have native socket of corresponding java socket
   *
   * @param nativeFD is the native socket
   * @return FD again
   */
  public static native int getNativeSockFd(int nativeFD);

  /**
   * Called when we accepted a socket
   * 
   * @param nativeSocketfd is the nativeSocketfd from java layer
   * @return nativeSocketfd again
   */
  public static native int addSocketFdInPlatform(int nativeSocketfd);

  /**
   * This method returns if connection needs to be attempted with the device.
   * 
   * @param deviceUUID The device uuid address.
   * 
   * @return the kickoff connection
   */
  public static native int updateDeviceIfOld(String deviceUUID);

  /**
   * This method calls the platform helper class to check if the platform is supported.
   * 
   * @param context Application context needed to proceed past initial checks
   * 
   * @return TRUE if the platform is supported.
   * 
   */
  public static boolean initializePlatform(Context context) {
    // Listeners are registered only when Bluetooth is allowed on this device.
    boolean supported = false;
    StcLog.debug("STCSDK", tag,
        "initializePlatform(): Entry Current OS [" + Build.VERSION.SDK_INT + "]");
    if (allowBluetooth(context)) {
      supported = true;

      // Start Bluetooth Listeners to begin device discovery
      startListening(context);
    } else {
      StcLog.error("STCSDK", tag, "Platform Does not support BT Device");
      Log.i("SDK_ProximityDiscovery", "Platform Does not support Bluetooth Device.");
    }
    return supported;
  }

  /**
   * This method initializes the bluetooth listeners.
   * 
   * @param context Application context needed to proceed past initial checks
   */
  public static void startListening(Context context) {
    if (mBluetoothListener != null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
      filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
      context.registerReceiver(mBluetoothListener, filter);
    }

    // Need a separate broadcast listener to get device address and rssi value when device
    // discovered
    if (mDiscoveredListener != null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction(BluetoothDevice.ACTION_FOUND);
      filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
      filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
      context.registerReceiver(mDiscoveredListener, filter);
    }

    StcLog.info("STCSDK", tag, "Bluetooth Listeners started");
  }

  /**
   * This method deinitializes the platform helper.
   * 
   * @param context Application context needed to proceed past initial checks
   */
  public static void deinitializePlatform(Context context) {
    StcLog.debug("STCSDK", tag, "deinitializePlatform(): Entry");
    stopListening(context);
    StcLog.debug("STCSDK", tag, "deinitializePlatform(): Exit");
  }

  /**
   * This method unregisters the Bluetooth listeners.
   * 
   * @param context Application context needed to proceed past initial checks
   */
  private static void stopListening(Context context) {
    // Unregister listener for BT State changes
    if (mBluetoothListener != null) {
      // unregisterReceiver throws for a receiver that is not registered; catching it makes
      // repeated deinitialization harmless.
      try {
        context.unregisterReceiver(mBluetoothListener);
      } catch (Exception e) {
        // do nothing...looks like it was already unregistered
      }
    }

    // Unregister listener for Device Discovered
    if (mDiscoveredListener != null) {
      try {
        context.unregisterReceiver(mDiscoveredListener);
      } catch (Exception e) {
        // do nothing...looks like it was already unregistered
      }
    }

  }

  /**
   * This method checks if the device is enabled for bluetooth or not.
   * 
   * @return true if bluetooth enabled
   */
  public static boolean isBluetoothEnabled() {
    boolean isEnabled = false;
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (bluetoothAdapter != null) {
      isEnabled = bluetoothAdapter.isEnabled();
    } else {
      Log.i("SDK_DataStream", "Bluetooth is not enabled on " + getDeviceName() + " device.");
    }
    return isEnabled;
  }

  /**
   * This method returns the native local address for bluetooth pairing
   * 
   * @return the native local bluetooth address for this device
   */
  public static String getLocalAddress() {
    String localAddr = null;
    StcLog.log("STCSDK", tag, "getLocalAddress");

    // Looper.prepare throws if the thread already has a Looper, which is caught. The flag is
    // static, so only the first thread to call here or getDeviceName gets prepared.
    if (!bLoopPrepared) {
      try {
        Looper.prepare();
      } catch (Exception e) {
        StcLog.log("STCSDK", tag, "looper already exists");
      }
      bLoopPrepared = true;
    }

    StcLog.log("STCSDK", tag, "Trying to get adapter");
    try {
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      if (adapter != null && adapter.isEnabled()) {
        StcLog.debug("STCSDK", tag, String.format("BTH=%s.", adapter.getAddress()));
        localAddr = adapter.getAddress();
      } else {
        StcLog.debug("STCSDK", tag, "Could not get adapter");
      }
    } catch (Exception e) {
      StcLog.error("STCSDK", tag, "exception thrown", e);
    }

    // null unless an adapter exists and is enabled.
    return localAddr;
  }

  /**
   * This method returns the native local device name for bluetooth pairing.
   * 
   * @return the local name for the device
   */
  public static String getDeviceName() {
    if (!bLoopPrepared) {
      try {
        Looper.prepare();
      } catch (Exception e) {
        StcLog.info("STCSDK", tag, "looper already exists");
      }
      bLoopPrepared = true;
    }

    StcLog.log("STCSDK", tag, "Getting device name");

    try {
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      if (adapter != null) {
        StcLog.debug("STCSDK", tag, String.format("BTH Device Name=%s", adapter.getName()));
        return adapter.getName();
      } else {
        StcLog.debug("STCSDK", tag, "Bluetooth null");
      }
    } catch (Exception e) {
      StcLog.error("STCSDK", tag, "what!!!", e);
    }

    // null when there is no adapter or reading it threw.
    return null;
  }

  /**
   * This method gets the adapter scan mode.
   * 
   * @return the scan mode (20 --> Nothing enabled)
   */
  public static int getScanMode() {
    // Without an adapter, SCAN_MODE_NONE is returned.
    int mode = BluetoothAdapter.SCAN_MODE_NONE;
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter != null) {
      mode = adapter.getScanMode();
    }
    return mode;
  }

  /* ********************SDP APIs************************ */
  private static boolean bLoopPrepared = false;

  /**
   * Cached after the first successful lookup. While it is null, every getService call tries the
   * reflective lookup again.
   */
  private static IBluetooth sService = null;

  /**
   * Maps a native descriptor to its Java socket. It is written by the connect path and the
   * accepted-socket thread and read by CloseJavaSocket, hence the synchronized map.
   */
  private static Map<Integer, BluetoothSocket> s_btSocketList =
      Collections.synchronizedMap(new HashMap<Integer, BluetoothSocket>());

  /**
   * The local RFCOMM port of the registered SDP record, or -1 if none is registered.
   */
  public static int boundPort = -1;
  private static Thread s_processAcceptThread = null;
  private static AcceptThread s_processAcceptRunnable = null;

  /**
   * Listener that listens in on Bluetooth State Changes
   */
  private static BluetoothListener mBluetoothListener = new BluetoothListener();

  /**
   * Listener that listens on the discovered devices.
   */
  private static DeviceDiscovered mDiscoveredListener = new DeviceDiscovered();

  /**
   * This method adds the record for the supplied port.
   * 
   * @param context - This will be the android context for the Application
   * @param port - This will be the port we want to add a record for
   * @param skey - Service key used to get around multiple bind the same port calls
   */
  public static void addRecord(Context context, int port, String skey) {
    StcLog.debug("STCSDK", tag, "[BthWatch]: addRecord Enter");
    // FIXME - what can we do for pre 4.1

    StcLog.log("STCSDK", tag, String.format("We should be adding a SDP record for port %d with UUID %s",
        port, skey));
    // The SDP record is registered through the IBluetooth service only below API level 17; on 17
    // and later this does nothing and boundPort stays unchanged. A null service throws inside the
    // try and is only logged.
    if (!isGreaterThanAPILevel16(context)) {
      try {
        StcLog.debug("STCSDK", tag, "[BthWatch]: addRecord Inside building sdp record");
        StcLog.error("STCSDK", tag, "Inside addRecord");
        serviceHandle =
            getService().addRfcommServiceRecord("STC Service:" + skey, new ParcelUuid(stcGuid),
                port, new Binder());
        StcLog.log("STCSDK", tag,
            String.format("Should have add RFCOMM record (%d)", serviceHandle));
        StcLog.debug("STCSDK", tag,
            String.format("[BthWatch]: addRecord Should have RFCOMM record (%d)", serviceHandle));
        // boundPort is set only after the record was added, and before listeners are told through
        // PlatformChanged.
        boundPort = port;
        PlatformHelper.PlatformChanged(context);
      } catch (Exception e) {
        StcLog.error("STCSDK", tag, "Failure setting discoverability", e);
      }
    }
    StcLog.debug("STCSDK", tag, "[BthWatch]: addRecord Exit");
  }

  /**
   * Handle returned by addRecord and passed back to removeServiceRecord; it stays 0 until a record
   * has been added.
   */
  private static int serviceHandle = 0;

  /**
   * This method removes the record for the supplied port.
   * 
   * @param context Application context needed to proceed past initial checks
   */
  public static void removeRecord(Context context) {
    if (!isGreaterThanAPILevel16(context)) {
      StcLog.error("STCSDK", tag, "Inside removeRecord");
      try {
        // boundPort goes back to -1 only if removal did not throw.
        getService().removeServiceRecord(serviceHandle);
        boundPort = -1;

      } catch (RemoteException e) {
        StcLog.error("STCSDK", tag, "removeRecord", e);
      }
    }
  }

  /**
   * Results of a discovery request; each error id is the value's position, so
   * <code>values()[id]</code> maps an id back.
   */
  public enum DiscoveryError {
    ERROR_SUCCESS,
    NOT_SUPPORTED,
    ADAPTER_DISABLED,
    IN_CONNECTION_PHASE,
    DISCOVERY_ALREADY_SET;

    /**
     * Ids are ordinals and are mapped back through values()[id], so reordering the constants
     * changes every returned id.
     */
    public int getErrorID() {
      return ordinal();
    }
  }

  private static ProcessDiscoveredDevices s_processDevicesRunnable = null;

  private static ContinuousDiscovery s_continuousDiscovery = null;

  /**
   * This method sets the discoverability; it currently does nothing.
   * 
   * @param duration The discoverable duration
   */
  public static void setDiscoverability(int duration) {
  }

  /**
   * Called by profile helper to find and connect to other SDK devices on a regular interval.
   * 
   * @param context Application context needed to proceed past initial checks
   * @param discoveryTimeout The timeout value for discovery
   * 
   * @return the discover error
   */
  public static int triggerDiscovery(Context context, long discoveryTimeout) {
    int retVal = DiscoveryError.ERROR_SUCCESS.getErrorID(); // success
    StcLog.debug("STCSDK", tag, "[BthWatch]: triggerDiscovery: Enter");

    // Start a continuous discovery unless one is already running
    if (allowBluetooth(context)) {
      BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
      if (ba != null && ba.isEnabled()) {
        if (s_continuousDiscovery == null) {
          // The constructor starts the discovery thread itself. Until that thread ends and clears
          // this field, later calls return DISCOVERY_ALREADY_SET.
          s_continuousDiscovery = new ContinuousDiscovery(discoveryTimeout);
        } else {
          retVal = DiscoveryError.DISCOVERY_ALREADY_SET.getErrorID(); // already set
        }
      } else {
        retVal = DiscoveryError.ADAPTER_DISABLED.getErrorID();
      }
    } else {
      retVal = DiscoveryError.NOT_SUPPORTED.getErrorID();
    }
    StcLog.debug("STCSDK", tag,
        String.format("[BthWatch]: triggerDiscovery: Exit, return %d", retVal));
    return retVal;
  }

  /**
   * This method starts BT discovery unless the adapter is already discovering or
   * connections are still pending.
   *
   * @return the discover error
   */
  private static int startDiscovery() {
    int result = DiscoveryError.ERROR_SUCCESS.getErrorID();
    BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
    StcLog.debug("STCSDK", tag, "[BthWatch]: startDiscovery: Enter");

    if (ba != null && ba.isEnabled()) {
      if (!ba.isDiscovering()) {
        boolean stillProcessing = false;

        // Do not start a new discovery while connections are still pending
        synchronized (s_pendingConnectDevices) {
          if (s_pendingConnectDevices.size() != 0) {
            StcLog.error("STCSDK", tag, String.format(
                "s_pendingConnectDevices has %d left", s_pendingConnectDevices.size()));
            stillProcessing = true;
          }

        }

        if (stillProcessing) {
          result = DiscoveryError.IN_CONNECTION_PHASE.getErrorID();
          StcLog.debug("STCSDK", tag, "[BthWatch]: startDiscovery: Exit, (pendingConnectDevices) "
              + "return ->" + DiscoveryError.IN_CONNECTION_PHASE.toString());
          return result;
        }

        // This lock is also held by ConnectBluetoothJava for its whole connect. A discovery can
        // therefore not be started while a client connection is in progress, and this call blocks
        // until that connect returns.
        synchronized (connectionManagerObj) {
          boolean discoveryInitiated = ba.startDiscovery();

          if (discoveryInitiated) {
            StcLog.log("STCSDK", tag, "We have triggered discovery");

          } else {
            StcLog.error("STCSDK", tag,
                String.format("Bluetooth state is not STATE_ON -> %s", ba.getState()));

            result = DiscoveryError.ADAPTER_DISABLED.getErrorID();
          }
        }
      } else {
        StcLog.log("STCSDK", tag, "Already Discovering");
        Log.i("SDK_ProximityDiscovery", "Already discovering.");

        // The adapter says it is discovering but we believe discovery is done: restart it
        if (!discoveryOn.get()) {
          StcLog.debug("STCSDK", tag,
              "[BthWatch]: startDiscovery Something is wrong lets cancelDiscovery().");

          ba.cancelDiscovery();

          ba.startDiscovery();
        }

        // Reported as already set even when discovery was restarted just above.
        result = DiscoveryError.DISCOVERY_ALREADY_SET.getErrorID();
      }
    } else {
      result = DiscoveryError.ADAPTER_DISABLED.getErrorID();
    }
    DiscoveryError[] vals = DiscoveryError.values();
    StcLog.debug("STCSDK", tag,
        "[BthWatch]: startDiscovery: Exit, return ->" + vals[result].toString());
    return result;
  }

  private static final AtomicBoolean discoveryOn = new AtomicBoolean(false);

  private static Object connectionManagerObj = new Object();

  /**
   * Requeued devices get this RSSI, placing them behind any device heard at above -100 dBm.
   */
  private static final short OUT_OF_RANGE_RSSI_VALUE = -100;

  /**
   * 300000 ms = 5 minutes. A known STC device connected within this time is not physically
   * reconnected.
   */
  private static final long NEED_CONNECTION_ATTEMPT_TIME = 300000;

  /**
   * 90000 ms = 90 seconds between discovery attempts in ContinuousDiscovery.
   */
  private static final long DISCOVERY_ATTEMPT_CYCLE_TIME = 90000;

  private static final int RETRY_CONNECTION_ATTEMPT = 0;

  private static final int MAX_CONNECTION_FAILURE_ATTEMPTS = 5;

  /**
   * 180000 ms = 3 minutes on the blacklist.
   */
  private static final long TIME_ON_BLACKLIST = 180000;

  /**
   * 10000 ms: a failed connection that took at least this long blacklists the device.
   */
  private static final long MIN_TIME_TO_GET_ON_BLACKLIST = 10000;

  private static final short RSSI_VALUE_FOR_BONDED_DEVICES = -20;

  private static TimedBlackList timedBlackList = new TimedBlackList(TIME_ON_BLACKLIST);

  /**
   * Keeps device addresses on a blacklist for a limited amount of time.
   * 
   */
  static class TimedBlackList {
    private long timeOnList = 0;

    private HashMap<String, Long> timedBlackList = new HashMap<String, Long>();

    TimedBlackList(long time) {
      timeOnList = time;
    }

    boolean addToList(String address) {
      boolean returnVal = false;
      if (address != null) {
        Long currentLongTime = System.currentTimeMillis();

        synchronized (timedBlackList) {
          // put overwrites an earlier entry, so adding an address again restarts its blacklist
          // period from now.
          timedBlackList.put(address, new Long(currentLongTime.longValue()));
        }

        StcLog.debug("STCSDK", tag,
            String.format("[BthWatch]: addToList added [%s] to the list", address));
        returnVal = true;
      }
      return returnVal;
    }

    boolean isOnList(String address) {
      boolean blackListed = false;
      long currentTime = 0;
      Long addedTime;

      currentTime = System.currentTimeMillis();

      if (address != null && !timedBlackList.isEmpty()) {
        synchronized (timedBlackList) {
          if (timedBlackList.containsKey(address)) {
            addedTime = timedBlackList.get(address);
            // Worked example with TIME_ON_BLACKLIST at 180000 ms: an address added at t is still
            // listed at t+179999. At t+180000 it is no longer listed and its entry is dropped
            // here.
            if ((currentTime - addedTime.longValue()) < timeOnList) {
              blackListed = true;
            } else {
              timedBlackList.remove(address);
              StcLog.debug("STCSDK", tag,
                  String.format("[BthWatch]: isOnList removing [%s] from the list", address));
            }
          }
        }
      }
      return blackListed;
    }

    boolean removeFromList(String address) {
      boolean removedFromList = false;
      if (address != null && !timedBlackList.isEmpty()) {
        synchronized (timedBlackList) {
          if (timedBlackList.containsKey(address)) {
            if (timedBlackList.remove(address) != null) {
              removedFromList = true;
              StcLog.debug("STCSDK", tag,
                  String
                      .format("[BthWatch]: removeFromList removing [%s] from the list", address));
            }
          }
        }
      }
      return removedFromList;
    }
  }

  private static class DiscoveredDevice {
    private BluetoothDevice m_bd = null;

    private boolean m_isSTC = false;

    private long m_lastConnectionTime = 0;

    /**
     * -1 never equals s_discoveryRound, which starts at 0 and only grows. A new device is
     * therefore never mistaken for one already seen this round.
     */
    private long m_lastDiscovered = -1;

    private int m_channel = -1;

    /**
     * RETRY_CONNECTION_ATTEMPT is also the value restored at each new round.
     */
    private int m_ConnectionAttemptCount = RETRY_CONNECTION_ATTEMPT;

    private boolean waitBeforeConnect = false;

    private short m_rssiValue = 0;

    private int m_consecutiveConnectionFailures = 0;

    /**
     * This method returns the address of the device.
     * 
     * @return the address
     */
    public String getAddress() {
      return m_bd.getAddress();
    }

    /**
     * This method checks if the checks the current device is STC capable or not.
     * 
     * @return true if the current device is STC
     */
    public boolean IsSTC() {
      return m_isSTC;
    }

    /**
     * Get the last connection time.
     * 
     * @return the last seen time
     */
    public long GetLastConnectionTime() {
      return m_lastConnectionTime;
    }

    /**
     * This method sets the last connection time.
     * 
     * @param time - Set the last connection time
     */
    public void SetLastConnectionTime(long time) {
      m_lastConnectionTime = time;
    }

    /**
     * Get the discovery round in which the device was last discovered.
     * 
     * @return the last discovery round
     */
    public long GetLastDiscovered() {
      return m_lastDiscovered;
    }

    /**
     * This method sets the discovery round in which the device was last discovered.
     * 
     * @param round - The discovery round
     */
    public void SetLastDiscovered(long round) {
      m_lastDiscovered = round;
    }

    /**
     * This constructor take bluetooth device to create a discovered device.
     * 
     * @param discovered - The bluetooth device
     */
    public DiscoveredDevice(BluetoothDevice discovered) {
      m_bd = discovered;
    }

    /**
     * This constructor creates a discovered device with BT device and its RSSI value.
     * 
     * @param dev The bluetooth device
     * @param rssi The RSSI value of the bluetooth device
     */
    public DiscoveredDevice(BluetoothDevice dev, short rssi) {
      m_bd = dev;
      m_rssiValue = rssi;
    }

    /**
     * Get the underlying bluetooth device.
     * 
     * @return the bluetooth device
     */
    public BluetoothDevice getBluetoothDevice() {
      return m_bd;
    }

    /**
     * Get RSSI value of the discovered device.
     * 
     * @return The RSSI value of the device
     */
    public short getRssiValue() {
      return m_rssiValue;
    }

    /**
     * Get the connection attempt count.
     * 
     * @return the connection attempt count
     */
    public int getConnectionAttemptCount() {
      return m_ConnectionAttemptCount;
    }

    /**
     * Get the consecutive failure count.
     * 
     * @return The consecutive failure count
     */
    public int getConsecutiveFailureCount() {
      return m_consecutiveConnectionFailures;
    }

    /**
     * This method sets the connection attempt count.
     * 
     * @param cnt The connection attempt count for bluetooth device
     */
    public void setConnectionAttemptCount(int cnt) {
      m_ConnectionAttemptCount = cnt;
    }

    /**
     * Set the RSSI value for the Bluetooth device.
     * 
     * @param rssiVal The RSSI value to set
     */
    public void setRssiValue(short rssiVal) {
      m_rssiValue = rssiVal;
    }

    /**
     * Set the consecutive failure count for the Bluetooth device.
     * 
     * @param failureCount The consecutive failure count
     */
    public void setConsecutiveFailureCount(int failureCount) {
      // Clamps the count to 0..MAX_CONNECTION_FAILURE_ATTEMPTS from above: 7 is stored as 5, and 3
      // stays 3.
      if (failureCount >= MAX_CONNECTION_FAILURE_ATTEMPTS) {
        m_consecutiveConnectionFailures = MAX_CONNECTION_FAILURE_ATTEMPTS;
      } else {
        m_consecutiveConnectionFailures = failureCount;
      }
    }

    /**
     * This method sets if wait is needed before connection of bluetooth device.
     * 
     * @param value The value
     */
    public void setWaitBeforeConnect(boolean value) {
      waitBeforeConnect = value;
    }

    /**
     * This method Checks if the wait is needed before connection of bluetooth device.
     * 
     * @return true if connect is needed
     */
    public boolean IsWaitBeforeConnect() {
      return waitBeforeConnect;
    }
  }

  // connect processing needs to be ordered and sequential
  static PriorityQueue<DiscoveredDevice> s_pendingConnectDevices =
      new PriorityQueue<DiscoveredDevice>(20, new RssiComparator());

  /**
   * Entries here are never removed; clearLists empties only the pending queue. A device's STC
   * flag, failure count and last connection time therefore persist across rounds.
   */
  private static HashMap<String, DiscoveredDevice> s_allDevices =
      new HashMap<String, DiscoveredDevice>();

  /**
   * This method returns the discovered device related to the device passed.
   *  
   * @param device - This is the device we need to look to return in the hash map.
   * 
   * @return the discovered device, created if it was not present.
   */
  private static DiscoveredDevice findOrCreate(BluetoothDevice device) {
    DiscoveredDevice discoveredDev = null;

    synchronized (s_allDevices) {
      discoveredDev = s_allDevices.get(device.getAddress());

      // 1. The first time we found it
      if (discoveredDev == null) {
        discoveredDev = new DiscoveredDevice(device);
        s_allDevices.put(device.getAddress(), discoveredDev);

        StcLog.debug("STCSDK", tag, String.format("[BthWatch]: findOrCreate NEW DEVICE %s [%s]",
            device.getName(), device.getAddress()));
      }
    }
    return discoveredDev;
  }

  /**
   * This method retrieves or sets the device related to the device passed.
   *
   * @param device - This is the device we need to look to return in the hash map.
   * @param rssiValue The RSSI value for the device.
   * 
   * @return the discovered device 
   */
  private static DiscoveredDevice findOrCreate(BluetoothDevice device, short rssiValue) {
    DiscoveredDevice discoveredDev = null;

    synchronized (s_allDevices) {
      discoveredDev = s_allDevices.get(device.getAddress());

      // 1. The first time we found it
      if (discoveredDev == null) {
        discoveredDev = new DiscoveredDevice(device, rssiValue);
        s_allDevices.put(device.getAddress(), discoveredDev);

        StcLog.debug("STCSDK", tag, String.format("[BthWatch]: findOrCreate NEW DEVICE %s [%s]",
            device.getName(), device.getAddress()));
      } else {
        // The stored RSSI is replaced by the latest reading. The pending queue orders by this
        // value.
        discoveredDev.setRssiValue(rssiValue);
      }
    }
    return discoveredDev;
  }

  /**
   * Background thread that processes the pending connections after a discovery.
   * 
   */
  static class ProcessDiscoveredDevices implements Runnable {
    private boolean stopThread = false;

    private Thread threadController = new Thread(this, "ProcessDiscoveredDevicesThread");

    void StopThread() {
      stopThread = true;
    }

    synchronized void StartProcessingDevices() {
      this.notify();
    }

    ProcessDiscoveredDevices() {
      threadController.start();
    }

    /**
     * This method processes the pending connection for devices.
     * 
     * @return true if the pending connections are processed 
     */
    private boolean ProcessPendingConnects() {
      StcLog.debug("STCSDK", tag, String.format("[BthWatch]: ProcessPendingConnects Enter"));

      DiscoveredDevice discoveredDevice;
      synchronized (s_pendingConnectDevices) {
        // The device is only peeked here and stays in the queue for the whole attempt. It is
        // removed further down only after the connection has been tried. While it is in the queue,
        // startDiscovery sees a non-empty queue and returns IN_CONNECTION_PHASE, so no new
        // discovery starts in the middle of a connection.
        discoveredDevice = s_pendingConnectDevices.peek();
      }

      // No device available to connect
      StcLog.debug("STCSDK", tag,
          String.format(
              "[BthWatch]: ProcessPendingConnects checking s_pendingConnectDevice.size ->%d!!!",
              s_pendingConnectDevices.size()));
      if (discoveredDevice == null) {
        StcLog.debug("STCSDK", tag,
            String.format("[BthWatch]: ProcessPendingConnects"
                + " discoveredDevice is NULL !!!!!!!!!!!"));
        return false;
      }
      long currentTime = System.currentTimeMillis();
      boolean connect = true;

      // Skip the physical connection for a known STC device that was connected recently
      if (discoveredDevice.IsSTC()
          && discoveredDevice.getConsecutiveFailureCount() < MAX_CONNECTION_FAILURE_ATTEMPTS) {
        // check with native device list
        if (updateDevice(discoveredDevice.m_bd.getAddress()) != 0) {
          // Worked example with NEED_CONNECTION_ATTEMPT_TIME at 300000 ms: a device connected
          // 240000 ms ago skips the physical connection, while one connected 360000 ms ago is
          // connected again. A device that has never connected has time 0 and always connects.
          if (currentTime - discoveredDevice.GetLastConnectionTime() < NEED_CONNECTION_ATTEMPT_TIME) {
            connect = false;
            StcLog.debug("STCSDK", tag, String.format("[BthWatch]: "
                + "ProcessPendingConnects No need to do a physical connection" + " on device [%s]",
                discoveredDevice.getAddress()));
          }
        }
      }

      if (connect) {
        if (discoveredDevice.IsWaitBeforeConnect()) {
          // The flag is cleared before sleeping, so a device gets the one-second pause only once
          // per queuing. onDeviceDiscovered and onDiscoveryStopped set it again.
          discoveredDevice.setWaitBeforeConnect(false); // go with the connection anyhow
          try {
            Thread.sleep(1000);
          } catch (Exception exp) {}
        }

        StcLog.debug("STCSDK", tag, "[BthWatch]: "
            + "ProcessPendingConnects kicking off a connection");
        int result =
            kickoffConnection(discoveredDevice.m_bd.getAddress(), discoveredDevice.m_channel);
        StcLog.debug("STCSDK", tag, "[BthWatch]: "
            + "ProcessPendingConnects kickout result-> " + result);

        // Only a result of exactly 1 counts as success. It marks the device as STC, resets its
        // failure count and records the connection time used by the skip rule above.
        if (result == 1) {
          discoveredDevice.SetLastConnectionTime(System.currentTimeMillis());

          discoveredDevice.m_isSTC = true;
          discoveredDevice.setConsecutiveFailureCount(0);
          StcLog.debug("STCSDK", tag, String.format(
              "[BthWatch]: ProcessPendingConnects " + "setting isSTC to true for %s",
              discoveredDevice.getAddress()));
        } else {
          synchronized (s_pendingConnectDevices) {
            int connectAttempts = discoveredDevice.getConnectionAttemptCount();
            discoveredDevice.setConsecutiveFailureCount(discoveredDevice
                .getConsecutiveFailureCount() + 1);

            // Requeue the device with the lowest priority while retries are left
            if (connectAttempts < RETRY_CONNECTION_ATTEMPT) {
              discoveredDevice.setRssiValue(OUT_OF_RANGE_RSSI_VALUE);
              s_pendingConnectDevices.add(discoveredDevice);

              StcLog.debug("STCSDK", tag, String.format("[BthWatch]: ProcessPendingConnects "
                  + "after add size of s_pendingConnectDevice ->%d!!!",
                  s_pendingConnectDevices.size()));
            }
            connectAttempts++;
            discoveredDevice.setConnectionAttemptCount(connectAttempts);
          }
        }
      }

      synchronized (s_pendingConnectDevices) {
        // remove(Object) takes out the attempted entry by identity, because DiscoveredDevice does
        // not override equals. If clearLists emptied the queue during the attempt, it returns
        // false and only the log line runs.
        discoveredDevice = s_pendingConnectDevices.remove(discoveredDevice) ? discoveredDevice : null;
        if (discoveredDevice != null) {
          StcLog.debug("STCSDK", tag, String.format(
              "[BthWatch]: ProcessPendingConnects " + "device that has been removed ->%s!!!",
              discoveredDevice.getAddress()));
        } else {
          StcLog.debug("STCSDK", tag,
              String.format("[BthWatch]: ProcessPendingConnects" + " device from poll is NULL!!!"));
        }
      }

      StcLog.debug("STCSDK", tag, String.format("[BthWatch]: ProcessPendingConnects Exit"));

      return true;
    }

    public void run() {
      boolean shouldKeepGoing = false;
      int connAttemptsPerDiscovery = 0;
      while (!stopThread) {
        try {
          synchronized (this) {
            // wait() has no timeout; the thread wakes only through StartProcessingDevices or an
            // interrupt. After waking it drains the queue one device at a time until
            // ProcessPendingConnects reports it empty.
            wait();

            connAttemptsPerDiscovery = 0;
            shouldKeepGoing = true;
          }

          while (shouldKeepGoing && !stopThread) {
            shouldKeepGoing = ProcessPendingConnects();
            if (shouldKeepGoing) {
              connAttemptsPerDiscovery++;
            } else {
              StcLog.debug("STCSDK", tag, String.format("[BthWatch]: ProcessDeviceThread, "
                  + "total number of connection attempts -> (%d)", connAttemptsPerDiscovery));
            }
          }
        } catch (InterruptedException e) {
          StcLog.error("STCSDK", tag, "[BthWatch]: ProcessDeviceThread Exception!!!", e);
          // enableDiscovery(MODE_OFF) sets stopThread and then interrupts, which ends this thread
          // even while it waits. An interrupt during the pause in ProcessPendingConnects is
          // swallowed there, and the loop then sees stopThread instead.
          break;
        }
      }
    }
  }

  /**
   * Queues a device found during discovery for a connection attempt.
   * 
   * @param context The application context
   * @param device - The discovered bluetooth device
   * @param rssiValue The RSSI value of the bluetooth device
   * 
   */
  public static synchronized void onDeviceDiscovered(Context context, BluetoothDevice device,
      short rssiValue) {
    // Sightings are processed only while the adapter reports discovering. The method is
    // synchronized on the class, so sightings are handled one at a time.
    BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
    // TODO: add code to watch how long we are in discovery mode
    if (ba != null && ba.isDiscovering()) {
      StcLog.debug("STCSDK", tag,
          String.format("[BthWatch]: onDeviceDiscovered Device Found ->%s -[%s] (%d dBm)",
              device.getName(), device.getAddress(), rssiValue));

      // Updates the RSSI of a known device to this sighting's value before the round and blacklist
      // checks, even if the device is then ignored.
      DiscoveredDevice discoveredDev = findOrCreate(device, rssiValue);

      // 1. don't process a discovered device twice in a discovery round
      if (discoveredDev.GetLastDiscovered() == s_discoveryRound) {
        // 1. ignore the device but stay in discovery mode
        StcLog.log("STCSDK", tag,
            String.format(" Ignore, already seen %s->[%s]", device.getName(), device.getAddress()));
        return;
      }

      // 1. if the device is on the timed blacklist ignore it
      if (timedBlackList.isOnList(discoveredDev.getAddress())) {
        // 1. ignore the device but stay in discovery mode
        StcLog.debug("STCSDK", tag, String.format("[BthWatch]: onDeviceDiscovered "
            + "Device is on the blacklist [%s]", device.getAddress()));
        return;
      }

      // 1. Update that we seen the device during this round of discovery.
      discoveredDev.SetLastDiscovered(s_discoveryRound);
      // Each new round resets the attempt count and asks for the one-second pause before its first
      // connect.
      discoveredDev.setConnectionAttemptCount(RETRY_CONNECTION_ATTEMPT);
      discoveredDev.setWaitBeforeConnect(true);

      // 2. if we are a unidentified STC device
      // let backend give us the specifics on the STC architecture
      if (!discoveredDev.IsSTC() && checkExistingDevice(discoveredDev.getAddress()) == 1) {
        StcLog.log("STCSDK", tag, String.format("[BthWatch]: onDeviceDiscovered "
            + "%s->[%s] is existing device. Now marked as STC device", device.getName(),
            device.getAddress()));
        discoveredDev.m_isSTC = true;
      }

      // No SDP query is made; every queued device gets the fixed DEFAULT_PORT channel, and
      // requerySDP hands that channel back.
      discoveredDev.m_channel = DEFAULT_PORT;

      // 1. build a device to connect to after discovery has finished
      synchronized (s_pendingConnectDevices) {
        // The queue keeps the strongest signal at its head, so connections go in RSSI order, not
        // discovery order.
        s_pendingConnectDevices.add(discoveredDev);
      }

      StcLog.debug("STCSDK", tag,
          String.format("[BthWatch]: onDeviceDiscovered Done with found device."));
    }
  }

  /**
   * This method is used to clear out the pending connection list.
   * 
   *   
   */
  public static void clearLists() {
    StcLog.log("STCSDK", tag, "Need to clear out our lists of found "
        + "and pending connection devices due to our adapter state changed.");
    synchronized (s_pendingConnectDevices) {
      s_pendingConnectDevices.clear();
    }

  }

  /**
   * <p>Allow us to turn on/off the processing of <code>enable<code/> the discovery through
   * various modes of operation.</p>
   * 
   * @param context Application context needed to proceed past initial checks
   * @param mode Mode of the operation to be used: started, stopping or off
   * 
   */
  public static void enableDiscovery(Context context, int mode) {

    StcLog.debug("STCSDK", tag, "[BthWatch]: enableDiscovery Enter, mode=" + mode);
    if (mode != MODE_OFF) {
      if (s_processDevicesRunnable == null) {
        s_processDevicesRunnable = new ProcessDiscoveredDevices();
      }

      // Any mode other than MODE_OFF, MODE_STOPPING included, creates the processing thread if
      // needed and drops every pending device. s_allDevices keeps its entries.
      clearLists();
    }

    else {
      BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();

      if (ba != null) {
        ba.cancelDiscovery();
        StcLog.log("STCSDK", tag, "Cancelling Discovery");
      } else {
        StcLog.warn("STCSDK", tag, "Could not cancel Discovery because adapter null");
      }

      if (s_processDevicesRunnable != null) {

        // stopThread must be set before the interrupt, so the thread leaves its loop instead of
        // waiting again.
        s_processDevicesRunnable.StopThread();

        s_processDevicesRunnable.threadController.interrupt();

        s_processDevicesRunnable = null;
      }
    }

    StcLog.debug("STCSDK", tag, "[BthWatch]: enableDiscovery Exit");

    return;
  }

  /**
   * Our critical region is the discovery phase and processing the connections.
   */
  public static void onDiscoveryStarted()
  {
    // FIXME - does this have any implication on service discovery and connections established
    StcLog.log("STCSDK", tag, "Discovery Started");
    StcLog.debug("STCSDK", tag, "[BthWatch]: onDiscoveryStarted: Enter");

    // compareAndSet advances the round once per started/stopped pair, so a repeated STARTED
    // notification does not open a second round. Starting from 0, the first discovery is round 1.
    if (discoveryOn.compareAndSet(false, true))
    {
      s_discoveryRound++;
    }
    else
    {
      StcLog.debug("STCSDK", tag,
          "[BthWatch]: onDiscoveryStarted: discovery already started.");
    }
    StcLog.debug("STCSDK", tag, "[BthWatch]: onDiscoveryStarted: Exit, "
        + "discoveryRound=" + s_discoveryRound);
  }

  public static void onDiscoveryStopped()
  {
    // FIXME - does this have any implication on service discovery and
    // connections established
    StcLog.debug("STCSDK", tag, "[BthWatch]: onDiscoveryStopped: Enter");

    // Only the first stop after a start does the work. A duplicate FINISHED notification, or a
    // stop without a start, falls through to the log in the else branch.
    if (discoveryOn.compareAndSet(true, false))
    {
      // The whole bonded-device pass runs under the queue lock. The processing thread cannot peek
      // a half-built queue, and it is notified only at the end.
      synchronized (s_pendingConnectDevices)
      {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter
            .getDefaultAdapter();

        if (null != bluetoothAdapter)
        {
          Set<BluetoothDevice> pairedDevices = bluetoothAdapter
              .getBondedDevices();

          // An empty bonded set skips straight to the queue check below, which may still find
          // devices queued during discovery.
          if (pairedDevices.size() > 0)
          {
            StcLog.debug(
                "STCSDK",
                tag,
                String.format(
                    "[BthWatch]: onDiscoveryStopped: We have (%d) bonded devices",
                    pairedDevices.size()));

            for (BluetoothDevice device : pairedDevices)
            {
              if (null != device.getBluetoothClass())
              {
                // Only the COMPUTER and PHONE major classes are queued. Other classes, and devices
                // without a BluetoothClass, are skipped silently.
                switch (device.getBluetoothClass().getMajorDeviceClass())
                {
                  case BluetoothClass.Device.Major.COMPUTER:
                  case BluetoothClass.Device.Major.PHONE:
                    // Bonded computers and phones get RSSI_VALUE_FOR_BONDED_DEVICES. For an
                    // existing entry this overwrites the RSSI stored at discovery time, which
                    // ranks them ahead of any discovered device weaker than -20 dBm.
                    DiscoveredDevice discoveredDev = findOrCreate(device,
                        RSSI_VALUE_FOR_BONDED_DEVICES);

                    // Skips devices already queued this round by onDeviceDiscovered, so a bonded
                    // device found during discovery is not queued twice. Unlike that path, the
                    // round number is not compared here.
                    if (!s_pendingConnectDevices.contains(discoveredDev))
                    {
                      if (!timedBlackList.isOnList(discoveredDev.getAddress()))
                      {
                        discoveredDev.SetLastDiscovered(s_discoveryRound);
                        discoveredDev
                            .setConnectionAttemptCount(RETRY_CONNECTION_ATTEMPT);
                        discoveredDev.setWaitBeforeConnect(true);

                        // check if we are a STC device
                        if (!discoveredDev.IsSTC()
                            && 1 == checkExistingDevice(discoveredDev.getAddress()))
                        {
                          StcLog.log("STCSDK",
                              tag,
                              String
                                  .format(
                                      "[BthWatch]: onDiscoveryStopped %s->[%s] is existing device. "
                                          + "Now marked as STC device",
                                      device.getName(), device.getAddress()));
                          discoveredDev.m_isSTC = true;
                        }

                        discoveredDev.m_channel = DEFAULT_PORT;
                        s_pendingConnectDevices.add(discoveredDev);

                        StcLog.log("STCSDK", tag,
                            String.format(
                                "[BthWatch]: onDiscoveryStopped "
                                    + "Added %s->[%s] bonded device "
                                    + "to the list.",
                                device.getName(), device.getAddress()));
                      }
                      else
                      {
                        StcLog.debug(
                            "STCSDK",
                            tag,
                            String.format(
                                "[BthWatch]: onDiscoveryStopped "
                                    + "Device is on the blacklist [%s]",
                                device.getAddress()));
                      }
                    }
                }
              }
            }
          }
          else
          {
            StcLog.debug("STCSDK", tag,
                String.format(
                    "[BthWatch]: onDiscoveryStopped: "
                        + "There are no bonded devices!!!"));
          }

          // The processing thread is woken only when something is queued. If enableDiscovery has
          // not created it, the devices stay queued until clearLists, and startDiscovery keeps
          // returning IN_CONNECTION_PHASE.
          if (s_pendingConnectDevices.size() > 0)
          {
            if (null != s_processDevicesRunnable)
            {
              s_processDevicesRunnable.StartProcessingDevices();
            }
            else
            {
              StcLog.debug(
                  "STCSDK",
                  tag,
                  "[BthWatch]: onDiscoveryStopped: "
                      + "Device processing thread has not started!!!");
            }
          }
        }
        else
        {
          StcLog.error("STCSDK", tag, "[BthWatch]: onDiscoveryStopped: "
              + "Bluetooth adapter not available!!!");
        }
      }
    }
    else
    {
      StcLog.debug("STCSDK", tag,
          "[BthWatch]: onDiscoveryStopped: discovery already stopped.");
    }

    StcLog.debug("STCSDK", tag, "[BthWatch]: onDiscoveryStopped: Exit");
  }

  /**
   * This method processes the connection failures.
   * 
   * @param address The address of the bluetooth device that failed
   */
  public static void failedConnection(String address) {
    // FIXME - we should know which address we were trying to connect to
    // 1. need to determine where this occurred to mark the device as not valid
    StcLog.debug("STCSDK", tag, "[BthWatch]: failedConnection: Enter");
    // Only logs; neither the blacklist nor the pending queue is changed.
    if (address != null) {
      StcLog.debug("STCSDK", tag,
          String.format("[BthWatch]: failedConnection: failed on a connection to [%s]", address));
    }
    // FIXME - 2. requeue the address. time to blacklist needs to be determined by the discovered
    // device
    StcLog.debug("STCSDK", tag, "[BthWatch]: failedConnection: Exit");
  }

  /**
   * This method returns the RFCOMM channel to use for the device.
   * 
   * @param address The address of the bluetooth device to check
   *         
   * @return the channel, or -1 if the device is unknown
   */
  public static int requerySDP(String address) {
    int channel = -1;
    StcLog.debug("STCSDK", tag, "[BthWatch]: requerySDP: Enter");
    // Returns DEFAULT_PORT for any device that was queued. It returns -1 for an unknown address,
    // and also for an entry created only by STCDeviceFound.
    DiscoveredDevice device = s_allDevices.get(address);
    if (device != null) {
      channel = device.m_channel;
    }
    StcLog.debug("STCSDK", tag, "[BthWatch]: requerySDP: Exit, return ->" + channel);
    return channel;
  }

  /**
   * Background thread that triggers discovery on a regular interval until the timeout expires.
   */
  static class ContinuousDiscovery implements Runnable {
    private Thread threadController;

    private long discoveryTimeout;

    private boolean stopThread = false;

    private Timer discoveryTimer;

    private TimerTask discoveryTimerTask;

    private int discoveryErr;

    private DiscoveryError[] vals;

    ContinuousDiscovery(long timeoutValue) {
      vals = DiscoveryError.values();
      discoveryTimeout = timeoutValue;
      discoveryTimer = new Timer();
      discoveryTimerTask = new TimerTask() {
        @Override
        public void run() {
          ContinuousDiscovery.this.StopThread();
        }
      };

      // The timer fires once after discoveryTimeout ms and stops the thread. Worked example with
      // timeout 600000: attempts at 0, 90, 180, 270, 360, 450 and 540 s, seven in all, then the
      // interrupt at 600 s ends the loop. A negative timeout makes Timer.schedule throw
      // IllegalArgumentException, so triggerDiscovery throws and s_continuousDiscovery stays null.
      discoveryTimer.schedule(discoveryTimerTask, discoveryTimeout);

      threadController = new Thread(this, "ContinuousDiscovery");
      threadController.start();
    }

    /**
     * stopThread is set before the interrupt, so the woken wait() sees it on the next loop check
     * and the thread exits instead of starting another discovery.
     */
    void StopThread() {
      stopThread = true;
      threadController.interrupt();
    }

    public void run() {
      while (!stopThread) {
        discoveryErr = startDiscovery();
        StcLog.info("STCSDK", tag, "[BthWatch]"
            + ": ContinuousDiscovery Run() discoveryResult [" + vals[discoveryErr].toString() + "]");
        try {
          synchronized (this) {
            this.wait(DISCOVERY_ATTEMPT_CYCLE_TIME);
          }
        } catch (InterruptedException e) {
          StcLog.error("STCSDK", tag, "[BthWatch]: ContinuousDiscovery Exception!!!", e);
        }
      }
      // Cancelling the Timer ends its background thread; otherwise it would stay alive after this
      // task has fired.
      discoveryTimer.cancel();
      synchronized (s_continuousDiscovery) {
        // Clearing the field lets the next triggerDiscovery call start a new ContinuousDiscovery
        // instead of returning DISCOVERY_ALREADY_SET.
        s_continuousDiscovery = null;
      }

    }
  }

  /**
   * Orders discovered devices by descending RSSI value.
   * 
   */
  private static class RssiComparator implements Comparator<DiscoveredDevice> {
    /**
     * Sorts stronger signals first: -40 dBm comes before -70 dBm, so s_pendingConnectDevices
     * connects the strongest device first. Equal values return 0, and their relative order in the
     * PriorityQueue is not defined.
     */
    public int compare(DiscoveredDevice x, DiscoveredDevice y) {
      if (x.getRssiValue() < y.getRssiValue()) {
        return 1;
      } else if (x.getRssiValue() > y.getRssiValue()) {
        return -1;
      } else {
        return 0;
      }
    }
  }

  /******************************* Java SDP related methods *************************************/

  private static class SdpHelper extends IBluetoothCallback.Stub {
    private SdpHelper() {}

    /**
     * This method does the SDP.
     * 
     * @return int this is always one
     * 
     * @throws IOException the exception
     */
    public synchronized int doSdp() throws IOException {
      // Both callbacks in this class only log; doSdp always returns 1.
      StcLog.debug("STCSDK", tag, "[BthWatch]: doSdp: Enter");

      StcLog.debug("STCSDK", tag, "[BthWatch]: doSdp: Exit");
      return 1;
    }

    /** {@inheritDoc} */
    public synchronized void onRfcommChannelFound(int channel) {
      StcLog.debug("STCSDK", tag, "[BthWatch]: onRfcommChannelFound Enter");

      StcLog.debug("STCSDK", tag, "[BthWatch]: onRfcommChannelFound Exit");
    }
  };

  /*************************** End of Java SDP related methods *************************************/
  /************************************** Bluetooth Discovery*****************************************/
  /**
   * Called by native layer to do the bluetooth socket connection
   *
   * @param deviceUUID is the inbound device uuid address
   * @param channel the RFCOMM channel
   * 
   * @return integer which is native FD
   */
  @TargetApi(12)
  public static int ConnectBluetoothJava(String deviceUUID, int channel) {
    BluetoothDevice bd = null;
    DiscoveredDevice dd = null;
    // -1 is returned for every failure or skipped connection, including API levels below 12.
    int s = -1; // native socket value
    long stime = 0, etime = 0; // used to calculate time of connection
    BluetoothSocket clientScoket = null;
    BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();

    // Holding connectionManagerObj for the whole method serialises outgoing connections with each
    // other and with startDiscovery. A slow connect() also delays the next discovery attempt of
    // ContinuousDiscovery by the same amount.
    synchronized (connectionManagerObj) {
      if (Build.VERSION.SDK_INT < 12) {
        return s;
      }

      StcLog.debug("STCSDK", tag, "[BthWatch]: ConnectBluetoothJava Enter");
      if (ba == null) {
        StcLog.debug("STCSDK", tag,
            "[BthWatch]: ConnectBluetoothJava the bluetooth adapter is not available "
                + "not need to proceed!!!");
        return s;
      }

      // Discovery is cancelled before connecting because an ongoing inquiry slows RFCOMM
      // connections. startDiscovery cannot restart it meanwhile, since it waits on the same lock.
      ba.cancelDiscovery();

      synchronized (s_allDevices) {
        dd = s_allDevices.get(deviceUUID);
      }
      // Only devices already in s_allDevices can be connected; unknown addresses return -1 without
      // touching the adapter further.
      if (dd == null) {
        StcLog.debug("STCSDK", tag, String
            .format("[BthWatch]: ConnectBluetoothJava Exit, cannot find the device [%s]", deviceUUID));
        return -1;
      }

      if (timedBlackList.isOnList(dd.getAddress())) {
        StcLog.debug("STCSDK", tag, String.format("[BthWatch]: ConnectBluetoothJava Exit, "
            + "device [%s] is on the blacklist, no connection attempt", dd.getAddress()));
        return -1;
      }

      bd = dd.getBluetoothDevice();
      if (bd == null) {
        return -1;
      }

      try {
        String bondStateStr;
        switch (bd.getBondState()) {
          case BluetoothDevice.BOND_NONE:
            bondStateStr = "BOND_NONE";
            break;
          case BluetoothDevice.BOND_BONDING:
            bondStateStr = "BOND_BONDING";
            break;
          case BluetoothDevice.BOND_BONDED:
            bondStateStr = "BOND_BONDED";
            break;
          default:
            bondStateStr = "BOND_ERROR";
            break;
        }
        // No connection is attempted while pairing is in progress. Every other bond state,
        // including an unknown one, proceeds.
        if (!bondStateStr.equalsIgnoreCase("BOND_BONDING")) {
          StcLog.debug("STCSDK", tag, String.format("[BthWatch]: "
              + "ConnectBluetoothJava setting up connection [%s] " + "(%d dBm) bondState=%s",
              bd.getAddress(), dd.getRssiValue(), bondStateStr));

          // Insecure RFCOMM, so connecting does not require the devices to be paired.
          clientScoket = bd.createInsecureRfcommSocketToServiceRecord(stcGuid);

          StcLog.debug("STCSDK", tag,
              "[BthWatch]: " + "ConnectBluetoothJava after createInsecureRfcommSocketToServiceRecord");

          if (clientScoket != null) {
            StcLog.debug("STCSDK", tag, "[BthWatch]: ConnectBluetoothJava before connect");
            stime = System.currentTimeMillis();
            clientScoket.connect();
            etime = System.currentTimeMillis();
            StcLog.debug("STCSDK", tag, "[BthWatch]: ConnectBluetoothJava Connection succeeded");
            // Read the native file descriptor of the connected socket
            Field socketField = clientScoket.getClass().getDeclaredField("mPfd");
            socketField.setAccessible(true);
            s = ((ParcelFileDescriptor) socketField.get(clientScoket)).getFd();
            if(s !=-1){
              // Stored under its descriptor so CloseJavaSocket can later find and close this
              // socket.
              s_btSocketList.put(new Integer(s),clientScoket);
              StcLog.debug("STCSDK", tag,"[BthWatch]: ConnectBluetothJava Socket Native value s=" + s);
            }
          }
        } else {
          StcLog.debug("STCSDK", tag,
              String.format("[BthWatch]: ConnectBluetoothJava "
                  + "do not proceed with connection bondState=%s", bondStateStr));
        }
      } catch (IOException eio) {
        StcLog.debug(
            "STCSDK",
            tag,
            String.format(
                "[BthWatch]: ConnectionBluetoothJava Exception in the Second Native socket connect [%s]:[%s]",
                eio, bd.getAddress()));
        etime = System.currentTimeMillis();
        try {
          StcLog.debug("STCSDK", tag,
              "[BthWatch]: ConnectionBluetoothJava Closing socket because we have an exception !!!");
          if (clientScoket != null) {
            clientScoket.close();
          }
        } catch (IOException closeException) {
          StcLog.error("STCSDK", tag,
              "[BthWatch]: ConnectionBluetoothJava Exception on closing", eio);
        }
      } catch (NoSuchFieldException ns) {
        StcLog.error("STCSDK", tag, "ConnectionBluetoothJava", ns);
        StcLog.log("STCSDK", tag, "Socket Channel value hurrey..... : NoSuchFieldException" + s);
        StcLog.debug("STCSDK", tag,
            String.format(
                "[BthWatch]: ConnectBluetoothJava Socket channel value ... NoSuchFieldException [%s]",
                ns));
        etime = System.currentTimeMillis();
      } catch (IllegalArgumentException iArg) {
        StcLog.error("STCSDK", tag, "ConnectionBluetoothJava", iArg);
        StcLog.log("STCSDK", tag, "Socket Channel value hurrey..... : IllegalArgumentException " + s);
        StcLog.debug("STCSDK", tag,
            String.format("[BthWatch]: ConnectBluetoothJava IllegalArgumentException [%s]", iArg));
        etime = System.currentTimeMillis();

      } catch (IllegalAccessException ioAccess) {
        StcLog.error("STCSDK", tag, "ConnectionBluetoothJava", ioAccess);
        StcLog.log("STCSDK", tag, "Socket Channel value hurrey..... : IllegalAccess Exception " + s);
        StcLog.debug("STCSDK", tag,
            String.format("[BthWatch]: ConnectBluetoothJava IllegalAccess Exception, [%s]", ioAccess));
        etime = System.currentTimeMillis();
      }

      if (s != -1) {
        // Logs the RSSI and how long connect() took in ms.
        StcLog.debug("STCSDK", tag,
            String.format("[BthWatch]: ConnectionSuccess -> [%d, %d]", dd.getRssiValue(), etime - stime));
      } else {
        // A socket that connected but gave no descriptor is neither stored nor kept open
        if (clientScoket != null) {
          try {
            clientScoket.close();
          } catch (IOException closeException) {
            StcLog.error("STCSDK", tag, "ConnectionBluetoothJava", closeException);
          }
        }
        // Worked example with MIN_TIME_TO_GET_ON_BLACKLIST at 10000 ms: a connect() that throws
        // after 12000 ms blacklists the device for TIME_ON_BLACKLIST. One that fails after 4000 ms
        // does not. The BOND_BONDING path never sets stime or etime, so its difference is 0 and it
        // never blacklists.
        StcLog.debug("STCSDK", tag, String.format("[BthWatch]: ConnectBluetoothJava "
            + "check tick diff -> [%d, %d]", etime - stime, MIN_TIME_TO_GET_ON_BLACKLIST));
        // Only failures that took at least the minimum time put the device on the blacklist
        if ((etime - stime) >= MIN_TIME_TO_GET_ON_BLACKLIST) {
          StcLog.debug("STCSDK", tag,
              String.format("[BthWatch]: ConnectBluetoothJava Calling -> addToList()!!!"));
          // The blacklist is keyed by the same address string that found dd in s_allDevices.
          // ProcessPendingConnects, onDeviceDiscovered and onDiscoveryStopped check it under that
          // key.
          timedBlackList.addToList(deviceUUID);
        }
        StcLog.debug("STCSDK", tag, String.format("[BthWatch]: ConnectionFailure -> [%d, %d]",
            dd.getRssiValue(), etime - stime));

      }
    }

    StcLog.debug("STCSDK", tag, "[BthWatch]: ConnectBluetoothJava Exit, return-> s=" + s);
    return s;
  }

  /**
   * This method is set to accept the thread.
   * 
   * @param deviceUUID is the inbound device uuid address
   *         
   * @return int native fd as always -1
   */
  public static int JavaAcceptThread(String deviceUUID) {
    // AcceptThread's constructor binds the listener synchronously on the caller's thread. Its
    // run() then executes on the wrapping "processAcceptThread". The return value is always -1.
    s_processAcceptThread = new Thread(s_processAcceptRunnable = new AcceptThread(deviceUUID),
        "processAcceptThread");
    s_processAcceptThread.start();
    return -1;
  }

  /**
   * This method is used to acceps the socket.
   * 
   */
  private static class AcceptThread extends Thread {
    private BluetoothServerSocket bthServerSocket;

    private String deviceUUID;

    private String socketType = "Insecure";

    private Thread processAcceptedSocketThread = null;

    private BlockingQueue<BluetoothSocket> bthSocketBlockingQueue;

    @SuppressWarnings("unchecked")
    public AcceptThread(String devUUID) {
      BluetoothServerSocket tmp = null;
      deviceUUID = devUUID;
      bthSocketBlockingQueue = new LinkedBlockingQueue<BluetoothSocket>();
      try {
        Constructor<BluetoothServerSocket> constructor = null;
        Class[] paramTypes = new Class[4];
        paramTypes[0] = int.class;
        paramTypes[1] = boolean.class;
        paramTypes[2] = boolean.class;
        paramTypes[3] = int.class;
        try {
          constructor = BluetoothServerSocket.class.getDeclaredConstructor(paramTypes);
          StcLog.log("STCSDK", tag, "Procured constructor class");
        } catch (NoSuchMethodException m) {
          StcLog.error("STCSDK", tag, "Unable to get BT Server Socket Constructor", m);
        }
        if (constructor != null) {
          constructor.setAccessible(true);
          try {
            // Calls a non-public constructor found by reflection with the parameters (int,
            // boolean, boolean, int). The arguments passed are the RFCOMM type, false, false and
            // DEFAULT_PORT. If the lookup failed, constructor is null, tmp stays null, and run()
            // returns at once.
            tmp = constructor.newInstance(BluetoothSocket.TYPE_RFCOMM, false, false, DEFAULT_PORT);
          
          Field socketField = tmp.getClass().getDeclaredField("mSocket");
          socketField.setAccessible(true);
          BluetoothSocket socket = (BluetoothSocket) socketField.get(tmp);
          String serviceName = new String("STC Service:" + deviceUUID);
          // Set mServiceName
          Field mServiceNameField = socket.getClass().getDeclaredField("mServiceName");
          mServiceNameField.setAccessible(true);
          mServiceNameField.set(socket, serviceName);
          ParcelUuid parcelId = new ParcelUuid(stcGuid);
          // set mUuid
          Field mUuidField = socket.getClass().getDeclaredField("mUuid");
          mUuidField.setAccessible(true);
          mUuidField.set(socket, parcelId);
          
          StcLog.error("STCSDK", "Inside Add Record","STC service invoked");
          
          // bindListen is invoked reflectively; any reflection failure is only logged, and the
          // constructor still starts the processing thread.
          Method m = socket.getClass().getDeclaredMethod("bindListen");
          m.setAccessible(true);
          m.invoke(socket);
          StcLog.log("STCSDK", "Inside Add Record","Bind Listen service invoked " + socket);
          } catch (NoSuchMethodException m) {
            StcLog.error("STCSDK", tag, "Unable to invoke method",m);
          } catch (IllegalAccessException il) {
            StcLog.error("STCSDK", tag, "Unable to access",il);
          } catch (InstantiationException i) {
            StcLog.error("STCSDK", tag, "Unable to instantiate",i);
          } catch (InvocationTargetException i) {
            StcLog.error("STCSDK", tag, "Unable to invoke",i);
          } catch (NoSuchFieldException f) {
            StcLog.error("STCSDK", tag, "Unable to get Field",f);
          }
        }
        StcLog.error("STCSDK","Inside AcceptThread Run()", "listening on fixed port");
      } catch (Exception e) {
        StcLog.error("STCSDK","Inside AcceptThread Run()", "Exception in invoking method " + e);
      }

      StcLog.debug("STCSDK", tag, "[BthWatch]: AcceptThread() SDP record has been created.");

      // The processing thread is started even when binding failed. In that case it blocks in
      // take() forever, because nothing will be queued.
      processAcceptedSocketThread =
          new Thread(
              new ProcessAcceptedSocketThread(bthSocketBlockingQueue),
              "processAcceptSocketThread");
      processAcceptedSocketThread.start();

      bthServerSocket = tmp;
    }

    /**
     * This method runs the accept thread.
     */
    @Override
    public void run() {
      BluetoothSocket socket = null;
      if (bthServerSocket != null) {
        StcLog.debug("STCSDK", tag, "[BthWatch]: AcceptThread:run() Starting.");
        // Keep listening until exception occurs
        while (true) {
          try {
            StcLog.debug("STCSDK", tag, "[BthWatch]: AcceptThread:run() Before Accept.");
            // accept() blocks until a client connects. Any IOException closes the server socket
            // and ends the loop for good, and nothing here restarts listening.
            socket = bthServerSocket.accept();
            StcLog.debug("STCSDK", tag, "[BthWatch]: AcceptThread:run() After Accept.");
            // Put the socket on to the blocking queue
            // and call the native APIs in a different thread
          } catch (IOException e) {
            StcLog.error("STCSDK", tag, "Socket Type: " + socketType + "accept() failed", e);
            StcLog.error("STCSDK", tag, "[BthWatch]: AcceptThread:run() Socket Type: " + socketType
                + "accept() failed", e);
            try {
              bthServerSocket.close();
            } catch (IOException ex) {
              StcLog.error("STCSDK", tag, "[BthWatch]: AcceptThread:run() "
                  + "Exception in closing socket!!!", ex);
            }
            break;
          }

          try {
            StcLog.debug("STCSDK", tag, "[BthWatch]: AcceptThread:run() "
                + "Adding client socket to the blocking queue.");
            // Native registration is handed to ProcessAcceptedSocketThread so this loop goes
            // straight back to accept(). The LinkedBlockingQueue is unbounded, so add throws only
            // at Integer.MAX_VALUE entries.
            bthSocketBlockingQueue.add(socket);
          } catch (IllegalStateException e) {
            StcLog.error("STCSDK", tag,
                "Failed to place clientSocket into blockingqueue - not enough space!!!", e);
            StcLog.error("STCSDK",
                tag,
                "[BthWatch]: AcceptThread:run() "
                    + "Failed to place clientSocket into blockingqueue - not enough space!!!",
                e);
          }

        }
      }

      StcLog.debug("STCSDK", tag, "[BthWatch]: AcceptThread:run() Ending.");
    }

  }

  /**
   * This class registers accepted sockets with the native platform.
   * 
   * 
   * 
   */
  private static class ProcessAcceptedSocketThread extends Thread {
    private BlockingQueue<BluetoothSocket> bthSocketBlockingQueue;

    public ProcessAcceptedSocketThread(BlockingQueue<BluetoothSocket> bthSockQuque) {
      bthSocketBlockingQueue = bthSockQuque;
    }

    /**
     * This method runs the process accepted thread.
     */
    @Override
    public void run() {
      int nativeSocket = -1;
      BluetoothSocket socket;
      StcLog.debug("STCSDK", tag, "[BthWatch]: ProcessAccetptedSocketThread:run() Enter");
      while (true) {
        try {
          // take() blocks until AcceptThread queues a socket. An interrupt is logged and the loop
          // continues, so this thread never ends on its own.
          socket = bthSocketBlockingQueue.take();
          StcLog.debug("STCSDK", tag, "[BthWatch]: ProcessAccetptedSocketThread:run(), "
              + "have a socket to process");
          if (socket != null) {
            try {
              // Reaches the native descriptor through two private fields: BluetoothSocket.mSocket
              // as a LocalSocket, then FileDescriptor.descriptor. A missing field is logged and
              // the socket is not registered through this path.
              Field socketField = socket.getClass().getDeclaredField("mSocket");
              socketField.setAccessible(true);
              try {
                LocalSocket mSocket = (LocalSocket) socketField.get(socket);
                FileDescriptor fd = mSocket.getFileDescriptor();
                Field fdField = fd.getClass().getDeclaredField("descriptor");
                fdField.setAccessible(true);
                nativeSocket = fdField.getInt(fd);
                addSocketFdInPlatform(nativeSocket);
                StcLog.debug("STCSDK", tag, "[BthWatch]: ProcessAccetptedSocketThread:run() "
                    + "addSocketFdInPlatform() has been called on nativeSocket s=" + nativeSocket
                    + " for device->" + socket.getRemoteDevice().getAddress());
              } catch (IllegalAccessException ex) {
                StcLog.error("STCSDK", tag, "ProcessAcceptedSocketThread.run", ex);
                StcLog.debug("STCSDK", tag,
                    "[BthWatch]: ProcessAccetptedSocketThread:run() "
                        + "IllegalAccessException" + nativeSocket);
              }
            } catch (NoSuchFieldException n) {
              StcLog.error("STCSDK", tag, "ProcessAcceptedSocketThread.run", n);
              StcLog.debug("STCSDK", tag,
                  "[BthWatch]: ProcessAccetptedSocketThread:run() " + "NoSuchFieldException"
                      + nativeSocket);
            }
            StcLog.debug("STCSDK", tag,
                "[BthWatch]: ProcessAccetptedSocketThread:run() Procured native socket:("
                    + nativeSocket + ") for device->" + socket.getRemoteDevice().getAddress());
            if (nativeSocket != -1){
              // Keeping the Java socket mapped by its descriptor keeps it referenced, and lets
              // CloseJavaSocket close it when the native side passes that fd back.
              s_btSocketList.put(new Integer(nativeSocket),socket);
              StcLog.log("STCSDK", tag, "Socket Native value hurrey..... : " + nativeSocket);
            }
          }
        } catch (InterruptedException e) {
          StcLog.error("STCSDK", tag, "[BthWatch]: ProcessAccetptedSocketThread:run() "
              + "Failed to remove BluetoothSocket from blocking queue!!!", e);
        }

      }

    }
  }

  /**
   * This method closes the bluetooth socket for the file descriptor passed.
   *  
   * @param fd - This is the corresponding native FD of the socket to be closed
   * 
   * @return the result of the socket get closed
   */
  static int CloseJavaSocket(int fd) {
    int result = -1;
    StcLog.debug("STCSDK", tag, "[BthWatch]: CloseJavaSocket: Enter");

    BluetoothSocket socketToClose = null;
    try {
      // The entry is removed before close(), so an fd is forgotten even if closing throws. Return
      // 0 means closed; -1 means an unknown fd or a failed close.
      socketToClose = s_btSocketList.remove(new Integer(fd));
      if (socketToClose != null) {
        StcLog.debug("STCSDK", tag, String.format("[BthWatch]:"
            + " CloseJavaSocket: Closing BT Socket [%s] fd=%d",
            socketToClose.getRemoteDevice().getAddress(), fd));
        socketToClose.close();
        StcLog.debug("STCSDK", tag, String.format(
            "[BthWatch]: CloseJavaSocket: Socket Closed fd=%d", fd));
        result = 0;
      } else {
        StcLog.error("STCSDK", tag, "Could not find corressponding BT socket " + fd);
      }
    } catch (Exception e) {
      StcLog.error("STCSDK", tag, "CloseJavaSocket: Failed in exception", e);
    }
    StcLog.debug("STCSDK", tag, String
        .format("[BthWatch]: CloseJavaSocket: Exit, results fd=%d , return=%d", fd, result));
    return result;
  }

  /**
   * Calls if model is capable of performing SDP processing.
   * 
   * @param context - This is the context passed
   *         
   * @return the static/native method for the model checks
   */
  public static boolean allowSDP(Context context) {

    // FIXME - add logic here to decide if device can use SDP Process
    // Currently kept false for deterministic approach
    return isValidModelForSDP(context);
  }

  /**
   * Checks if the model is valid for SDP; currently always false.
   * 
   * @param context - This is the context which is passed to check if model is valid for SDP.
   *         
   * @return false
   */
  private static boolean isValidModelForSDP(Context context) {
    // add logic here for the name of model & OS capability to perform SDP.
    return false;
  }

  /**
   * Seems to be a way to notify the discovery of STC devices.
   * 
   * @param address - this is the address we are trying to see.
   */
  public static void STCDeviceFound(String address) {
    if (address != null) {
      StcLog.debug("STCSDK", tag, "In Java we found new STC device with address " + address);
      synchronized (s_allDevices) {
        DiscoveredDevice dd = s_allDevices.get(address);
        if (dd == null) {
          BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
          if ((ba != null)) {
            // getRemoteDevice throws IllegalArgumentException for a malformed address, which this
            // method does not catch. The new entry has RSSI 0 and channel -1 and is not queued.
            BluetoothDevice device = ba.getRemoteDevice(address);
            dd = new DiscoveredDevice(device);
            s_allDevices.put(address, dd);
          }
        }
      }
    }
  }

  /**
   * This method cancels any ongoing Device discovery prior to requesting connection from Native 
   * Layer.
   * 
   * @return true if canceling started 
   */
  public static boolean CancelDiscovery() {
    boolean result = false;
    StcLog.debug("STCSDK", tag, "[BthWatch]: CancelDiscovery: Enter");
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter != null && adapter.isDiscovering()) {
      StcLog.log("STCSDK", tag, "Cancelling discovery before connection attempts.");
      // true only if discovery was running and the adapter accepted the cancel.
      result = adapter.cancelDiscovery();
    }
    StcLog.debug("STCSDK", tag,
        "[BthWatch]: CancelDiscovery: Exit, return-> " + result);
    return result;
  }

  private static final Class<?> getServiceManager() throws ClassNotFoundException {
    return getClassLoader().loadClass(SERVICE_MANAGER);
  }

  private static final ClassLoader getClassLoader() {
    return BluetoothHelper.class.getClassLoader();
  }

  private static final Method getDeclaredMethod(Class<?> clazz, String methodName, 
        Class<?>... parameterTypes) throws SecurityException, NoSuchMethodException {

    final Method declaredMethod = clazz.getDeclaredMethod(methodName, parameterTypes);
    // setAccessible is needed because the looked-up methods need not be public.
    if (!declaredMethod.isAccessible()) {
      declaredMethod.setAccessible(true);
    }
    return declaredMethod;
  }

  private static final Method getGetServiceMethod(Class<?> serviceManagerClass)
        throws SecurityException, NoSuchMethodException {
    return getDeclaredMethod(serviceManagerClass, GET_SERVICE_METHOD, String.class);
  }

  private static final String BLUETOOTH_SERVICE = "bluetooth";

  private static final String SERVICE_MANAGER = "android.os.ServiceManager";

  private static final String GET_SERVICE_METHOD = "getService";

  /**
   * This method gets the service.
   * 
   * @return bluetooth service 
   */
  public static IBluetooth getService() {

    // Looks up the "bluetooth" binder through the non-public ServiceManager.getService by
    // reflection. Any failure is logged and null is returned.
    if (sService == null) {
      try {
        Class serviceManagerClass = getServiceManager();
        if (serviceManagerClass != null) {
          Method getServiceMethod =
              getGetServiceMethod(serviceManagerClass);
          IBinder bindService =
              (IBinder) getServiceMethod.invoke(null, BLUETOOTH_SERVICE);
          if (bindService != null) {
            sService = IBluetooth.Stub.asInterface(bindService);
            if (sService != null) {
              StcLog.log("STCSDK", tag, String.format("TOUCHDOWN %s - %s",
                  sService.getAddress(), sService.isEnabled() ? "True" : "False"));
            } else {
              StcLog.error("STCSDK", tag, "error asInterface");
            }
          } else {
            StcLog.error("STCSDK", tag, "error invoking");
          }
        } else {
          StcLog.error("STCSDK", tag, "Failed getServiceManager");
        }
      } catch (Exception e) {
        StcLog.error("STCSDK", tag, "getService", e);
      }
    }
    return sService;
  }

  /**
   * This method checks if the API version is higher than API Level 16.
   * 
   * @param context - This is the android context for the Application
   *
   * @return true if API level is greater than API Level 16
   */
  public static boolean isGreaterThanAPILevel16(Context context) {
    boolean result = false;
    int version = 0;
    // A null context gives false whatever the API level. Otherwise level 16 gives false and 17
    // gives true.
    if (context == null) {
      StcLog.warn("STCSDK", tag, "Application context not set!!!");
    } else {
      version = Build.VERSION.SDK_INT;
      StcLog.error("STCSDK", "Android", "SDK version found " + version);
      if (version < 17) {
        result = false;
      } else {
        result = true;
      }
    }
    
    return result;
  }

  /**
   * Check if the bluetooth service is allowed on the particular platform.
   * 
   * @param context Application context needed to proceed past initial checks
   * 
   * @return true if bluetooth service is allowed
   */
  public static boolean allowBluetooth(Context context) {
    return isValidModelForBluetooth(context);
  }

  /**
   * Checks whether Bluetooth transport is allowed on this device: either the override file
   * exists or the OS is API level 18 or higher.
   * 
   * @param context Application context needed to proceed past initial checks   
   * @return true if it is a valid model for Bluetooth
   */
  private static boolean isValidModelForBluetooth(Context context) {

    String bluetooth_white_list = "sdcard/Intel/nobtwhitelist";

    boolean result = false;
    // A null context gives false even if the override file exists.
    if (context == null) {
      StcLog.warn("STCSDK", tag, "Application context not set!!!");
    } else {

      // The presence of this file allows Bluetooth regardless of the OS version
      File BTWhiteList = new File(bluetooth_white_list);
      if (BTWhiteList.exists()) {
        Log.i("SDK_DataStream", "Bluetooth transport allowed on "
            + getDeviceName() + " device.");
        return true;
      }

      // Example: API level 17 is allowed only if the file exists, and level 18 is always allowed.
      // getDeviceName is called here for logging and prepares a Looper on first use.
      if (Build.VERSION.SDK_INT >= 18) {
        Log.i("SDK_DataStream", "Bluetooth transport allowed on "
            + getDeviceName() + " device.");
        return true;
      }
    }
    return result;
  }

  /***************************** End of static methods *************************************************************/
}

package com.intel.mw.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.intel.mw.PlatformHelper;
import com.intel.stc.utility.StcLog;

/**
 * Receives the adapter state and scan mode changes that <code>BluetoothHelper</code> registers
 * for: once the adapter is on or off, the found and pending devices are dropped and the platform
 * is told; a new scan mode is passed on to the platform.
 */
public class BluetoothListener extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // Only the settled ON and OFF states act. The transitional states are logged and ignored.
    if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
      // ERROR is the fallback when the extra is missing. It matches neither state, so nothing
      // happens.
      int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
      StcLog.debug("STCSDK", BluetoothHelper.tag, "[BthWatch]: adapter state changed to " + state);
      // The found and pending lists are cleared before the native engine is told, so it is
      // notified only after the old devices are gone.
      if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
        BluetoothHelper.clearLists();
        PlatformHelper.PlatformChanged(context);
      }
    } else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
      // Every scan mode change notifies the platform, whatever the new mode is.
      StcLog.debug("STCSDK", BluetoothHelper.tag, "[BthWatch]: scan mode changed to "
          + intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.ERROR));
      PlatformHelper.PlatformChanged(context);
    }
  }
}

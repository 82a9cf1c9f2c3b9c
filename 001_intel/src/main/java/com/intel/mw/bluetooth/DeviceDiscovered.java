package com.intel.mw.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the devices found during discovery, with their RSSI, and the start and end of each
 * discovery, and hands them on to <code>BluetoothHelper</code>.
 */
public class DeviceDiscovered extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
      // If the extra is absent, getParcelableExtra gives null, and that null is passed on as it
      // is.
      BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      // Short.MIN_VALUE is used when the intent carries no RSSI, and it is passed on unchanged.
      short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
      BluetoothHelper.onDeviceDiscovered(context, device, rssi);
    } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
      BluetoothHelper.onDiscoveryStarted();
    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
      BluetoothHelper.onDiscoveryStopped();
    }
  }
}

/*
 * Stand-in for android.bluetooth.IBluetoothCallback of Android 4.0/4.1 (the SDP callback), with
 * only the member BluetoothHelper implements. Compile time only, like IBluetooth beside it.
 */
package android.bluetooth;

public interface IBluetoothCallback {

    void onRfcommChannelFound(int channel);

    /**
     * Unlike the AIDL-generated Stub, this one does not extend Binder.
     */
    abstract class Stub implements IBluetoothCallback {
    }
}

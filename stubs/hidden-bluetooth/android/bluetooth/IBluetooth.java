/*
 * Stand-in for android.bluetooth.IBluetooth, the hidden Bluetooth service interface of
 * Android 4.0/4.1, with only the members BluetoothHelper calls. Compile time only: it is
 * compiled into target/hidden-bluetooth and put ahead of android-all when the library is
 * compiled; it is in neither the jar nor the test runtime, where Android's own IBluetooth is.
 */
package android.bluetooth;

import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.RemoteException;

public interface IBluetooth {

    int addRfcommServiceRecord(String serviceName, ParcelUuid uuid, int channel, IBinder b)
            throws RemoteException;

    void removeServiceRecord(int handle) throws RemoteException;

    String getAddress() throws RemoteException;

    boolean isEnabled() throws RemoteException;

    abstract class Stub implements IBluetooth {
        private static final String DESCRIPTOR = "android.bluetooth.IBluetooth";

        /** The service behind the binder, when it lives in this process. */
        public static IBluetooth asInterface(IBinder obj) {
            // A binder from another process gives null here; an AIDL-generated asInterface wraps
            // it in a proxy instead.
            return obj == null ? null : (IBluetooth) obj.queryLocalInterface(DESCRIPTOR);
        }
    }
}

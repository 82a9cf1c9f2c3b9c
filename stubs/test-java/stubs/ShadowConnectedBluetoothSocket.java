/*
 * Stand-in for the descriptor of a connected RFCOMM socket, which Robolectric's own
 * ShadowBluetoothSocket does not give: on a device a connected BluetoothSocket holds its socket's
 * descriptor in mPfd. It extends that shadow, so connecting, its streams and setConnectException
 * stay Robolectric's; once connect() succeeds, mPfd is one end of a pipe, which close() closes.
 * The caller's connectException fails each socket then connected: Robolectric throws the one
 * given to setConnectException when the socket is closed while it connects.
 * Registered for all tests in src/test/resources/robolectric.properties.
 */
package stubs;

import android.bluetooth.BluetoothSocket;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

@Implements(BluetoothSocket.class)
public class ShadowConnectedBluetoothSocket extends ShadowBluetoothSocket {
    @RealObject
    private BluetoothSocket socket;
    private ParcelFileDescriptor[] pipe;

    /** The failure of the sockets connected next; null: they connect. */
    public static IOException connectException;

    @Implementation
    @Override
    protected void connect() throws IOException {
        if (connectException != null) {
            setConnectException(connectException);
            super.close();
        }
        super.connect();
        pipe = ParcelFileDescriptor.createPipe();
        ReflectionHelpers.setField(socket, "mPfd", pipe[0]);
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        if (pipe != null) {
            ReflectionHelpers.setField(socket, "mPfd", null);
            pipe[0].close();
            pipe[1].close();
            pipe = null;
        }
    }
}

/*
 * Opens a data connection to the platform service and performs its handshake. The constructor
 * creates the given socket, keeps its streams and sends the connection handle, then reads a status
 * word and the stream id assigned to the session. The raw streams are handed out for callers to
 * read and write, while the status and timeout methods pass straight through to the GenericSocket.
 * Stream-suspended events arriving through the StreamListener interface are fanned out to the
 * listeners registered here.
 */
package com.intel.stc.ipc;

import android.util.Log;

import com.intel.stc.events.StcException;
import com.intel.stc.events.StreamEvent;
import com.intel.stc.interfaces.StreamListener;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

public class StcDataSocket implements StreamListener {
    private final String TAG = "STCSDK";

    private GenericSocket m_localSocket = null;
    private InputStream in;
    private OutputStream out;

    /**
     * -1 means no handle has been given, and connect() refuses to run with it.
     */
    private int connectionHandle = -1;
    private UUID sessionGuid = null;
    private int m_streamId = 0;
    private boolean prepared = false;

    /**
     * Set true only after a complete handshake and set false by close(). The field is public, so
     * other code can change it too.
     */
    public boolean connected = false;

    private ArrayList<StreamListener> streamListenerList = new ArrayList<StreamListener>();

    /**
     * 
     * @param handle
     *              Connection Handle of this client connection with the service
     * @param sessionUuid
     *              Session UUID of the stream playback session. Needed to match up with the playback 
     *              session in StcService
     * @param socket
     *              A GenericSocket obtained from the socket factory
     * @throws StcException
     *              if the socket cannot be created or the connection handshake fails
     */
    public StcDataSocket(int handle, UUID sessionUuid, GenericSocket socket) throws StcException  {
        this.sessionGuid = sessionUuid;
        connectionHandle = handle;
        m_localSocket = socket;

        // If create() throws, the constructor throws before any stream is fetched, so no object is
        // built and the exception reaches the caller.
        m_localSocket.create();
        in = m_localSocket.getIn();
        out = m_localSocket.getOut();

        connect();
    }

    public UUID getSessionGuid() {
        return sessionGuid;
    }

    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    public int getConnectionHandle() {
        return connectionHandle;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public int getStreamId() {
        return m_streamId;
    }

    private void connect() throws StcException {
        if (connectionHandle != -1) {
            // The handle goes out as four little-endian bytes, so handle 5 is sent as 05 00 00 00.
            byte[] mybytes = StcIPCUtilities.intToDWord(connectionHandle);

            try {
                out.write(mybytes);
            } catch (IOException ex) {
                // There was some sort of error on the socket.
                throw new StcException("Failed to write Connection message to platform in DataSocket", ex, 0);
            }

            try {
                // The same 4-byte buffer is reused for each reply; each word is read whole, and an
                // end of stream before it is an EOFException.
                new DataInputStream(in).readFully(mybytes);
                int status = StcIPCUtilities.dWordToInt(mybytes);

                // A negative status word is an error and aborts before the stream id is read. Zero
                // and positive values are treated as success.
                if (status < 0) {
                    throw new StcException("Error Status in connect response in Socket" + StcIPCUtilities.parseStatus(status), status);
                }

                // The second reply word is the stream id, decoded with the same little-endian
                // layout.
                new DataInputStream(in).readFully(mybytes);
                m_streamId = StcIPCUtilities.dWordToInt(mybytes);
            } catch (IOException ex) {
                // There was some sort of error on the socket.
                throw new StcException("Failed to read Connection reply from platform in DataSocket", ex, 0);
            }
            connected = true;
        } else {
            throw new StcException("connectionHandle has not been set, connectionHandle == " + connectionHandle, 0);
        }

    }

    public void close() throws StcException {
    	// The listener list is left as it is, so listeners stay registered after the socket
    	// closes.
    	m_localSocket.disconnect();
        connected = false;
    }

    public InputStream getInputStream() {
    	return in;
    }

    public OutputStream getOutputStream() {
    	return out;
    }

    public void setSoTimeout(int timeMillis) {
        m_localSocket.setSoTimeout(timeMillis);
    }

    public boolean isInputShutdown() {
        return m_localSocket.isInputShutdown();
    }

    public boolean isOutputShutdown() {
        return m_localSocket.isOutputShutdown();
    }

    public boolean isClosed() {
        return m_localSocket.isClosed();
    }

    public boolean isBound() {
        return m_localSocket.isBound();
    }

    public void addStreamListener(StreamListener listener) {
        Log.v(TAG, String.format("addStreamListener %s", listener.getClass().toString()));

        // Duplicates are detected by identity, not equals(), so adding the same object twice
        // leaves one entry.
        synchronized (streamListenerList) {
            for (StreamListener tempListener : streamListenerList) {
                if (tempListener == listener) {
                    return;
                }
            }
            streamListenerList.add(listener);
        }
    }

    public void removeStreamListener(StreamListener listener) {
        Log.v(TAG, String.format("removeStreamListener %s", listener.getClass().toString()));

        synchronized (streamListenerList) {
            // Only the first match found from the end is removed. Since add rejects duplicates,
            // there is at most one.
            for (int loop = streamListenerList.size() - 1; loop >= 0; loop--) {
                if (streamListenerList.get(loop) == listener) {
                    streamListenerList.remove(loop);
                    break;
                }
            }
        }
    }

    @Override
    public void streamSuspended(StreamEvent streamEvent) {
        synchronized (streamListenerList) {
            if (streamListenerList.size() == 0) {
                Log.v(TAG, "There are zero stream list event listeners registered");
            }
            // Iterating over a copy lets a listener add or remove listeners inside its callback on
            // this thread without a ConcurrentModificationException. The lock is reentrant, and
            // those changes go to the original list rather than the copy.
            for (StreamListener listener : new ArrayList<StreamListener>(streamListenerList)) {
                listener.streamSuspended(streamEvent);
            }
        }
    }
}

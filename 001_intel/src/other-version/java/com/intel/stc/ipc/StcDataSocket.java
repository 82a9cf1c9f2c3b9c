package com.intel.stc.ipc;

import android.util.Log;

import com.intel.stc.events.StcException;
import com.intel.stc.events.StreamEvent;
import com.intel.stc.interfaces.StreamListener;
import com.intel.stc.utility.StcLog;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

/** This class represents functionality specific to the Data socket of the SDK
 *
 */
public class StcDataSocket implements StreamListener
{
    /**
     * Sends the connection handle over a fresh socket, reads the stream id back, and relays stream
     * suspension events to registered listeners.
     */
    private final String TAG = "STCSDK";

    /** The socket to be used */
    private GenericSocket m_localSocket = null;

    /** Input stream from local socket */
    private InputStream in;

    /** Output stream from local socket */
    private OutputStream out;

    /** Handle for locally managed datasocket */
    private int connectionHandle = -1;
    
    /** Session GUID */
    private UUID sessionGuid = null;
    
    private int m_streamId = 0;

    /** Flag to indicate whether or not this has been prepared successfully */
	private boolean prepared = false;

    /** Flag to indicate whether or not the socket is connected
     * to the DS on the Tablet */
    public boolean connected = false;

    private ArrayList<StreamListener> streamListenerList = new ArrayList<StreamListener>();

    /** Constructor
     * @param connectionHandle Connection Handle acquired during creation of prepared state for session
     * @param sessionGuid Session GUID to be used for this socket
     */
    public StcDataSocket(int connectionHandle, UUID sessionGuid, GenericSocket socket) throws StcException
	{
    	// Set the Session ID
		this.sessionGuid = sessionGuid;
		this.connectionHandle = connectionHandle;
		m_localSocket = socket;
		m_localSocket.create();
		in = m_localSocket.getIn();
		out = m_localSocket.getOut();
		// Needs in and out set first; getIn and getOut may return null, which fails here.
		connect();
	}

    /** Gets the session GUID as a UUID
     */
    public UUID getSessionGuid()
	{
		return sessionGuid;
	}

    /** Sets the internal state variable that indicates whether or not the
     * session is prepared
     * @param isPrepared boolean value setting the variable
     */
    public void setPrepared(boolean isPrepared)
	{
		this.prepared = isPrepared;
	}

    /** Gets the connectionHandle to the DataPipe on the Tablet as an integer
     */
	public int getConnectionHandle()
	{
		return connectionHandle;
	}

	/** Gets the flag indicating whether or not the session is
	 * prepared
	 * @return the state of the Session GUID as known to the SDK
	 */
	public boolean isPrepared()
	{
		return prepared;
	}
	
	public int getStreamId()
	{
		return m_streamId;
	}

	/** Connects to the DataPipe on the Tablet
	 * @throws StcException Indicates either an invalid connection Handle was
	 * sent or an I/O exception occurred
	 */
	private void connect() throws StcException
	{
		// -1 is the unset marker; the platform is never contacted without a handle.
		if (connectionHandle == -1)
		{
			throw new StcException("connectionHandle has not been set, connectionHandle == "+connectionHandle, 0);
		}
		
		// The handle goes out as 4 little-endian bytes; the same buffer is then reused for both
		// replies.
		byte [] connectHandleArray = StcIPCUtilities.intToDWord(connectionHandle);
		try
		{
			out.write(connectHandleArray);
			Log.i("SDK_DataStream", "Data has been written to the NetStream.");
		}
		catch (IOException e1)
		{
			throw new StcException("Failed to write Connection message to platform in DataSocket", e1, 0);
		}

		int response = 0x0;
		try
		{
			// Each reply is read whole; end of stream before it is an EOFException.
			new DataInputStream(in).readFully(connectHandleArray);
			response = StcIPCUtilities.dWordToInt(connectHandleArray);
			// A negative status aborts with the platform's code; zero or positive is followed by a
			// second dword holding the stream id.
			if (response < 0)
			{
				String err = "Error Status in connect response in Socket"+StcIPCUtilities.parseStatus(response);
				throw new StcException(err, response);
			}
			new DataInputStream(in).readFully(connectHandleArray);
			Log.i("SDK_DataStream", "Data has been read from the Stream.");
			m_streamId = StcIPCUtilities.dWordToInt(connectHandleArray);
		}
		catch (IOException e1)
		{
			throw new StcException("Failed to read Connection reply from platform in DataSocket", e1, 0);
		}
		connected = true;
	}

	/** Closes the local socket connection to the data socket on the tablet
	 * @throws StcException Indicates an I/O exception occurred
	 */
	public void close() throws StcException
	{
		// Closes the socket but leaves listeners and prepared unchanged.
		m_localSocket.disconnect();
		connected = false;
	}

	/** @return the input stream for the data socket connection
	 */
	public InputStream getInputStream()
	{
		return in;
	}

	/** @return the output stream for the data socket connection
	 */
	public OutputStream getOutputStream()
	{
		return out;
	}

	/** Sets the socket timeout on the local socket used to connect
	 * to the DS on the Tablet
	 * @param timeout Time in milliseconds to set to local socket
	 */
	public void setSoTimeout(int timeout)
	{
		m_localSocket.setSoTimeout(timeout);
	}

	/** @return whether or not the input stream is shut down
	 */
	public boolean isInputShutdown()
	{
		return m_localSocket.isInputShutdown();
	}

	/** @return whether or not the output stream is shut down
	 */
	public boolean isOutputShutdown()
	{
		return m_localSocket.isOutputShutdown();
	}

	/** @return whether or nor the local socket to the tablet is closed
	 */
	public boolean isClosed()
	{
		return m_localSocket.isClosed();
	}

	/** @return whether or not the socket is bound
	 */
	public boolean isBound()
	{
		return m_localSocket.isBound();
	}
	
	/**
	 * Adding the same instance twice is ignored, compared by identity.
	 */
	public void addStreamListener(StreamListener listener)
	{
		StcLog.log(TAG, TAG, String.format("addStreamListener %s", listener.getClass().toString()));
		synchronized(streamListenerList)
		{
			for (StreamListener registered : streamListenerList)
			{
				if (registered == listener)
				{
					return;
				}
			}
			streamListenerList.add(listener);
		}
	}

	public void removeStreamListener(StreamListener listener)
	{
		StcLog.log(TAG, TAG, String.format("removeStreamListener %s", listener.getClass().toString()));
		synchronized(streamListenerList)
		{
			// Removes only the last match; the list never holds duplicates anyway.
			for (int x = streamListenerList.size()-1; x >= 0; --x)
			{
				if(streamListenerList.get(x) == listener)
				{
					streamListenerList.remove(x);
					break;
				}
			}
		}
	}
	
	@Override
	public void streamSuspended(StreamEvent streamEvent)
	{
		// Listeners are called while the lock is held, over a copy, so a listener may add or
		// remove listeners on this object from the same thread.
		synchronized(streamListenerList)
		{
			if (streamListenerList.size() == 0)
			{
				StcLog.log(TAG, TAG, "There are zero stream list event listeners registered");
			}
			for (StreamListener streamListener : new ArrayList<StreamListener>(streamListenerList))
			{
				streamListener.streamSuspended(streamEvent);
			}
		}
	}
}

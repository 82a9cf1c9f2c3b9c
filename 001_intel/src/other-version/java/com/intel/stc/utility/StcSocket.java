package com.intel.stc.utility;

import com.intel.stc.events.StcException;
import com.intel.stc.interfaces.StreamListener;
import com.intel.stc.ipc.StcDataSocket;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Thin wrapper that forwards every call to the StcDataSocket given at construction. A null socket
 * makes every method throw NullPointerException.
 */
public class StcSocket {
	private StcDataSocket sock;

	public StcSocket(StcDataSocket sock)
	{
		this.sock = sock;
	}
	
	/**
	 * Get the StreamID for this StcSocket
	 * @return stream ID
	 */
	public int getStreamId()
	{
		// The stream ID comes straight from the wrapped socket; the wrapper keeps no state of its
		// own.
		return sock.getStreamId();
	}
	
	/**
	 * Get the OutputStream for this StcSocket
	 * @return OutputStream to write to 
	 */
	public OutputStream getOutputStream()
	{
		return sock.getOutputStream();
	}
	
	/**
	 * Get the InputStream for this StcSocket
	 * @return InputStream to read from 
	 */
	public InputStream getInputStream()
	{
		return sock.getInputStream();
	}
	
	/**
	 * Add a StreamListener to this StcSocket
	 * @param listener the listener to add
	 */
	public void addStreamListener(StreamListener listener)
	{
		sock.addStreamListener(listener);
	}
	
	
	/**
	 * Remove a StreamListener from this StcSocket
	 * @param listener the listener to remove
	 */
	public void removeStreamListener(StreamListener listener)
	{
		sock.removeStreamListener(listener);
	}
	
	
	/**
	 * Close the StcSocket for Reading and Writing
	 * @throws StcException
	 */
	public void close() throws StcException
	{
		// Any StcException from the wrapped socket reaches the caller unchanged.
		sock.close();
	}
	
	/**
	 * Set a timeout on any blocking Read operations on the socket. A value of 0 means
	 * wait for ever.
	 * @param timeout the timeout in ms to set for the read operation
	 */
	public void setSoTimeout(int timeout)
	{
		sock.setSoTimeout(timeout);
	}
	
	/**
	 * Is the input side of the socket shut down?
	 * @return the underlying socket's input shutdown state
	 */
	public boolean isInputShutdown()
	{
		return sock.isInputShutdown();
	}
	
	/**
	 * Is the output side of the socket shut down?
	 * @return the underlying socket's output shutdown state
	 */
	public boolean isOutputShutdown()
	{
		return sock.isOutputShutdown();
	}
	
	/**
	 * Is the socket closed?
	 * @return the underlying socket's closed state
	 */
	public boolean isClosed()
	{
		return sock.isClosed();
	}
	
	/**
	 * Is the socket bound?
	 * @return the underlying socket's bound state
	 */
	public boolean isBound()
	{
		return sock.isBound();
	}	
}

package com.intel.stc.utility;

import com.intel.stc.events.StcException;
import com.intel.stc.interfaces.StreamListener;
import com.intel.stc.ipc.StcDataSocket;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The STC Socket provides an <code>OutputStream</code> and an
 * <code>InputStream</code> for developers to send data.
 * <p>
 * Developers may also register stream listeners on the socket.
 * <p>
 * Developers are strongly encouraged to use an asynchronous task or
 * thread to execute stream read and write operations so they do not
 * block the main GUI thread.
 *
 */
public class StcSocket {

	private StcDataSocket sock;
	
	/**
	 * Create a StcSocket encapsulating a StcDataSocket
	 * @param sock the StcDataSocket encapsulated by the StcSocket 
	 */
	public StcSocket(StcDataSocket sock) {
		// Every method forwards to this socket, so a null argument only fails when a method is
		// first called.
		this.sock = sock;
	}
	
	/**
	 * Returns an Output stream for writing to a socket
	 * @return the socket's OutputStream
	 */
	public OutputStream getOutputStream() {
		return sock.getOutputStream();
	}
	/**
	 * Returns an Input Stream for reading from a socket
	 * @return the socket's InputStream
	 */
	public InputStream getInputStream() {
		return sock.getInputStream();
	}
	/**
	 * Add a stream listener to the socket.
	 * @param listener the listener to add
	 */
	public void addStreamListener(StreamListener listener) {
		sock.addStreamListener(listener);
	}
	/**
	 * Remove a stream listener from the socket.
	 * @param listener the listener to remove
	 */
	public void removeStreamListener(StreamListener listener) {
		sock.removeStreamListener(listener);
	}
	/**
	 * Closes this socket.
	 * @throws StcException if the socket could not be closed
	 */
	public void close() throws StcException {
		sock.close();
	}
	/**
	 * Sets a timeout to apply to read/write operations on the socket.
	 * @param timeMillis value in milliseconds.
	 */
	public void setSoTimeout(int timeMillis) {
		sock.setSoTimeout(timeMillis);
	}
	/**
	 * Checks if the input is shutdown
	 * @return true if the input of the socket has been shutdown
	 */
	public boolean isInputShutdown(){
		return sock.isInputShutdown();
	}
	/**
	 * Checks if the output stream is shutdown
	 * @return true if writing to the socket's output stream is shutdown
	 */
	public boolean isOutputShutdown(){
		return sock.isOutputShutdown();
	}
	/**
	 * Checks if current connection is closed
	 * @return true if the socket is closed false otherwise
	 */
	public boolean isClosed(){
		return sock.isClosed();
	}
	/**
	 * Checks if this socket is bound.
	 * @return true if the socket is bound. false otherwise
	 */
	public boolean isBound(){
		return sock.isBound();
	}
}

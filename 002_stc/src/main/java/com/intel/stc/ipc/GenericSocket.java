package com.intel.stc.ipc;

import com.intel.stc.events.StcException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * One connection to the platform, whatever its transport. create() connects; the streams are null
 * before it.
 */
public interface GenericSocket {
	public void create() throws StcException;

	public void disconnect();

	/**
	 * Null until create(), and also when the stream cannot be had.
	 */
	public InputStream getIn();

	public OutputStream getOut();

	public void setSoTimeout(int timeout);

	public boolean isInputShutdown();

	public boolean isOutputShutdown();

	/**
	 * AndroidSocket reports closed before create() and after disconnect().
	 */
	public boolean isClosed();

	public boolean isBound();
}

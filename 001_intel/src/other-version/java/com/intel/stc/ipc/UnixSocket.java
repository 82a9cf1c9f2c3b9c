/*
 * Implements GenericSocket around a stored path without opening anything: create, setSoTimeout and
 * disconnect do nothing, both stream getters return null, and every state query returns true.
 */
package com.intel.stc.ipc;

import com.intel.stc.events.StcException;

import java.io.InputStream;
import java.io.OutputStream;

public class UnixSocket implements GenericSocket{
	/**
	 * Kept from the constructor; no method here reads it.
	 */
	private String m_path;
	public UnixSocket(String path) {
		m_path = path;
	}
	
	@Override
	public void create() throws StcException {
	}
	
	@Override
	public InputStream getIn() {
		return null;
	}

	@Override
	public OutputStream getOut() {
		return null;
	}

	@Override
	public void setSoTimeout(int timeout) {
	}

	@Override
	public boolean isInputShutdown() {
		return true;
	}

	@Override
	public boolean isOutputShutdown() {
		return true;
	}

	@Override
	public boolean isClosed() {
		return true;
	}

	@Override
	public boolean isBound() {
		return true;
	}

	@Override
	public void disconnect() {

	}

}
